/*
 * Servlet filter that encrypts traffic per request. It turns on only when the client sends an
 * X-Crypto-Flag of Y plus non-blank algorithm and channel-hash headers. When it is on, it wraps
 * the request for decryption and the response for buffering, depending on the cryptoRequest and
 * cryptoResponse init parameters. Once the chain returns, finish on the response wrapper encrypts
 * the buffered body. The static decInput and encInput look up the channel's CryptoConfig, check
 * that the client's algorithm matches it, and run CryptoOperator with the server private key or
 * the app public key.
 */
package cn.com.talletia.cryptofilter;

import cn.com.talletia.crypto.encdec.CryptoOperator;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * 按请求头决定是否解密请求报文、加密响应报文。
 */
public class CryptoFilter implements Filter {
    /**
     * Both directions default to on; init may turn either off.
     */
    private boolean cryptoRequest = true;
    private boolean cryptoResponse = true;

    public static final String HTTP_HEADER_X_CRYPTO_FLAG = "X-Crypto-Flag";
    public static final String HTTP_HEADER_X_CRYPTO_FLAG_Y = "Y";//字符串不区分大小写
    public static final String HTTP_HEADER_X_CRYPTO_FLAG_N = "N";

    public static final String HTTP_HEADER_X_CRYPTO_ALGO = "X-Crypto-Algo";
    public static final String HTTP_HEADER_X_CRYPTO_RABIN = "rabin";//字符串不区分大小写
    public static final String HTTP_HEADER_X_CRYPTO_DES = "des";//字符串不区分大小写

    public static final String HTTP_HEADER_X_CHANNEL_HASH = "X-Crypto-Channel-Hash";

    public final static String DEFAULT_CRYPTO_CONFIG_FILE_ID = "map_http_crypto_config";
    public static HashMap<String, Map<String, String>> cryptoConfigIDMap = new HashMap<String, Map<String, String>>();
    public static HashMap<String, CryptoConfig> cryptoConfigUrlMap = new HashMap<String, CryptoConfig>();

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
        System.out.println("CryptoFilter doFilter...");
        ServletRequest filteredRequest = request;

        // Headers are checked once for either direction, so the check passes if at least one
        // direction is enabled.
        boolean isReqCrypto = checkIfCrypto(filteredRequest, cryptoRequest || cryptoResponse);

        if (filteredRequest instanceof HttpServletRequest) {
            if(isReqCrypto && cryptoRequest){
                HttpServletRequest req = (HttpServletRequest) filteredRequest;
                filteredRequest = new CryptoRequestWrapper(req, (HttpServletResponse) response);//请求解密包装
            }
        }

        if (response instanceof HttpServletResponse) {
            if(isReqCrypto && cryptoResponse){
                // Reached only when isReqCrypto is true, which checkIfCrypto allows only for an
                // HttpServletRequest, so the cast holds.
                HttpServletRequest req = (HttpServletRequest) filteredRequest;
                response = new CryptoResponseWrapper(req, (HttpServletResponse) response);//响应加密包装
            }
        }

        chain.doFilter(filteredRequest, response);

        // finish must run after the chain so the whole body is buffered before it is encrypted and
        // written to the real response.
        if (response instanceof CryptoResponseWrapper) {
            ((CryptoResponseWrapper) response).finish();
        }
    }

    //cryptoEnabled为true，且请求中带有加密标志Y、算法和渠道头时，返回true。
    public static boolean checkIfCrypto(ServletRequest request, boolean cryptoEnabled) {
        boolean isReqCrypto = false;
        if (request instanceof HttpServletRequest) {
            HttpServletRequest req = (HttpServletRequest) request;
            String cryptoFlag = req.getHeader(HTTP_HEADER_X_CRYPTO_FLAG);
            String cryptoAlgo = req.getHeader(HTTP_HEADER_X_CRYPTO_ALGO);
            String cryptoChannel = req.getHeader(HTTP_HEADER_X_CHANNEL_HASH);
            // equalsIgnoreCase on a null header returns false, so a missing flag disables crypto;
            // e.g. flag "y", algo "DES", channel "abc" with cryptoEnabled gives true.
            if (HTTP_HEADER_X_CRYPTO_FLAG_Y.equalsIgnoreCase(cryptoFlag)
                    && cryptoAlgo != null && cryptoAlgo.trim().length() > 0
                    && cryptoChannel != null && cryptoChannel.trim().length() > 0
                    && cryptoEnabled)
            {
                isReqCrypto = true;
            }

            System.out.println("cryptoFlag: " + cryptoFlag + " , cryptoAlgo: " + cryptoAlgo + " , cryptoChannel: " + cryptoChannel);
        }
        System.out.println("isReqCrypto: " + isReqCrypto);
        return isReqCrypto;
    }

    //按渠道配置的算法和服务端私钥解密请求报文，找不到配置或算法不符时原样返回
    public static String decInput(String strInput, HttpServletRequest req, HttpServletResponse response) {
        String cryptoAlgo = req.getHeader(HTTP_HEADER_X_CRYPTO_ALGO);
        String cryptoChannel = req.getHeader(HTTP_HEADER_X_CHANNEL_HASH);
        CryptoConfig config = CryptoConfig.loadCryptoConfigByChannel(cryptoChannel);

        if (config == null) {
            System.out.println("getDecInput error:could not find config by channel " + cryptoChannel);
            return strInput;
        }
        // Precondition: the X-Crypto-Algo header is non-null, or this call throws
        // NullPointerException; the comparison ignores case, so "DES" matches "des".
        if (!cryptoAlgo.equalsIgnoreCase(config.getHttp_crypto_algo())) {
            System.out.println("getDecInput error: cryptoAlgo unmatched , client algo: " + cryptoAlgo + " server algo: " + config.getHttp_crypto_algo());
            return strInput;
        }

        // Decryption uses the channel's server private key, while encInput uses the app public
        // key.
        String strServerCryptPriKey = config.getHttp_crypto_server_pri_key();
        CryptoOperator opr = new CryptoOperator();//实现des与rabin加解密算法
        opr.setAlgo(config.getHttp_crypto_algo());
        return opr.decrypt(strInput, strServerCryptPriKey);//解密
    }

    //按渠道配置的算法和app端公钥加密响应报文，并写回加密相关响应头
    public static String encInput(String strInput, HttpServletRequest req, HttpServletResponse response) {
        String cryptoAlgo = req.getHeader(HTTP_HEADER_X_CRYPTO_ALGO);
        String cryptoChannel = req.getHeader(HTTP_HEADER_X_CHANNEL_HASH);
        CryptoConfig config = CryptoConfig.loadCryptoConfigByChannel(cryptoChannel);

        if (config == null) {
            System.out.println("getDecInput error:could not find config by channel " + cryptoChannel);
            return strInput;
        }
        if (!cryptoAlgo.equalsIgnoreCase(config.getHttp_crypto_algo())) {
            System.out.println("getDecInput error: cryptoAlgo unmatched , client algo: " + cryptoAlgo + " server algo: " + config.getHttp_crypto_algo());
            return strInput;
        }

        String strAppCryptPubKey = config.getHttp_crypto_app_pub_key();
        CryptoOperator opr = new CryptoOperator();
        opr.setAlgo(config.getHttp_crypto_algo());
        // Both fallback paths above return the plain text and add no crypto headers; the headers
        // below are added only when encryption ran.
        String strEncInput = opr.encrypt(strInput, strAppCryptPubKey);

        // These headers go on the response passed in before finish writes the body, so they are
        // set before the response is committed.
        response.addHeader(HTTP_HEADER_X_CRYPTO_FLAG, HTTP_HEADER_X_CRYPTO_FLAG_Y);
        response.addHeader(HTTP_HEADER_X_CRYPTO_ALGO, config.getHttp_crypto_algo());
        response.addHeader(HTTP_HEADER_X_CHANNEL_HASH, cryptoChannel);
        return strEncInput;

    }

    @Override
    public void init(FilterConfig config) throws ServletException {
        // Boolean.valueOf gives true only for "true" in any case, so any other value such as "yes"
        // turns a direction off, and an absent parameter keeps the default.
        String requestParam = config.getInitParameter("cryptoRequest");
        String responseParam = config.getInitParameter("cryptoResponse");
        if (requestParam != null) {
            this.cryptoRequest = Boolean.valueOf(requestParam);
        }
        if (responseParam != null) {
            this.cryptoResponse = Boolean.valueOf(responseParam);
        }
    }

    @Override
    public void destroy() {
    }

}
