/*
 * Decryption-only variant of CryptoFilter. When the crypto headers are present and cryptoRequest
 * is on, the request is replaced with a CryptoRequestWrapper, and the response is passed through
 * untouched.
 */
package cn.com.talletia.cryptofilter;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

//只对请求报文做解密包装
public class CryptoRequestFilter implements Filter {
	
	private boolean cryptoRequest = true;	//是否解密请求

	@Override
	public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
			throws IOException, ServletException {
		
		ServletRequest filteredRequest = request;

		// Passing cryptoRequest means the header check fails outright when decryption is disabled.
		boolean isReqCrypto = CryptoFilter.checkIfCrypto(filteredRequest, cryptoRequest);
		
		if(filteredRequest instanceof HttpServletRequest){
			if(isReqCrypto && cryptoRequest){
				HttpServletRequest req = (HttpServletRequest)filteredRequest;
				filteredRequest = new CryptoRequestWrapper(req, (HttpServletResponse)response);
			}
		}
		chain.doFilter(filteredRequest, response);	//response仍然是原来response

	}

	@Override
	public void init(FilterConfig config) throws ServletException {
		
		String requestParam = config.getInitParameter("cryptoRequest");

		if(requestParam != null){
			// Values other than "true" in any case turn decryption off.
			cryptoRequest = Boolean.valueOf(requestParam);
		}
	}
	
	@Override
	public void destroy() {
	}

}
