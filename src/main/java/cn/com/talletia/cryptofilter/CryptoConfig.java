/*
 * Holds one channel's crypto settings and builds them from a classpath properties file. On the
 * first lookup, every property is read and its value decrypted with Encrypt.Decrypt. Each
 * decrypted value is kept in a shared table, or the raw value where decryption fails or comes back
 * blank. loadCryptoConfigByChannel then takes the value stored under the channel key and parses it
 * as JSON into a new CryptoConfig, so each value must be a JSON object whose keys match the fields
 * below.
 */
package cn.com.talletia.cryptofilter;

import cn.com.talletia.crypto.encdec.Encrypt;

import com.alibaba.fastjson.JSON;

import java.io.InputStream;
import java.util.Properties;
import java.util.Set;

public class CryptoConfig {
	
	private String http_url;//服务端url
	private String http_crypto_flag;
	private String http_crypto_algo; //rabin  des
	private String http_crypto_server_pri_key; //服务端私钥
	private String http_crypto_server_pub_key; //服务端公钥
	private String http_crypto_app_pri_key; //app端私钥
	private String http_crypto_app_pub_key; //app端公钥 用来加密下发给app端的响应
	private String http_crypto_channel_hash; //渠道hash
	
	private static final String CONF_FILE_NAME = "map_http_crypto_config.properties";
	
	private static Properties srcProps = new Properties();//源配置
	/**
	 * Filled once by saveDecryptPropsValues. It is also the lock object in
	 * loadCryptoConfigByChannel.
	 */
	private static Properties decProps = new Properties();//解密后配置
	
	private static void loadPropertiesFile(){
		InputStream fis = null;
		try {
			// A missing resource yields null, so load throws and the outer Throwable catch reports
			// the file name; decProps then stays empty.
			fis = CryptoConfig.class.getClassLoader().getResourceAsStream(CONF_FILE_NAME);//读取map_http_crypto_config.properties文件
			srcProps.load(fis);
			try {
				// Runs only after srcProps loaded, since it iterates srcProps' keys.
				saveDecryptPropsValues();
			} catch (Exception e) {
				System.out.println("saveDecryptPropsValues Exception");
			}
		} catch (Throwable e) {
			System.out.println("请检查配置文件是否存在:" + CONF_FILE_NAME);
		}
		finally{
			try {
				fis.close();
			} catch (Exception e) {
				//ignore
			}
		}
	}
	
	private static void saveDecryptPropsValues(){
		Set<String> sKeys = srcProps.stringPropertyNames();
		if(sKeys != null){
			for(String key : sKeys){
				String strCryptoConfig = srcProps.getProperty(key);
				// Defaults to the raw text so an exception from Decrypt leaves the stored value
				// unchanged.
				String strMapCryptTryDecValue = strCryptoConfig;
				try {
					strMapCryptTryDecValue = Encrypt.Decrypt(strCryptoConfig);//解密
					if(strMapCryptTryDecValue != null && strMapCryptTryDecValue.trim().length() > 0){
						System.out.println("Decrypt strCryptoConfig success, key = " + key);
					}
					else{
						System.out.println("Decrypt strCryptoConfig error");
						// A null or all-blank decryption result also falls back to the raw value.
						strMapCryptTryDecValue = strCryptoConfig;
					}
						
				} catch (Exception e) {
					System.out.println("Decrypt strCryptoConfig Exception");
				}
				
				// Every key gets an entry, decrypted or not, so the table never has fewer keys
				// than the file.
				decProps.put(key, strMapCryptTryDecValue);
			}
		}
		// 只输出渠道名，解密后的配置含私钥
		System.out.println("saveDecryptPropsValues success: \n" + JSON.toJSONString(decProps.keySet(), true));
	}
	
	public static CryptoConfig loadCryptoConfigByChannel(String channel){
		System.out.println("loadCryptoConfigByChannel:"+channel);
		
		if(channel == null || channel.trim().length()<=0){
			System.out.println("channel is null");
			return null;
		}
		synchronized(decProps){//填充完成前其它请求等待，不会读到半张表
			// Loading happens only while the table is empty; if the file is missing or has no
			// entries, each later call tries again.
			if(decProps.isEmpty()){
				loadPropertiesFile();
			}
		}
		
		// The read takes place outside the lock; the default null makes an unknown channel return
		// null below.
		String strCryptoConfig = decProps.getProperty(channel, null);
		if(strCryptoConfig == null || strCryptoConfig.trim().length() <= 0){
			return null;
		}
		
		// fastjson matches JSON keys such as http_url to the setters, so a value like
		// {"http_crypto_algo":"des"} fills only that field.
		return JSON.parseObject(strCryptoConfig, CryptoConfig.class);//json字符串转化为java对象，返回CryptoConfig
	}
	
	public String getHttp_url() {
		return http_url;
	}
	public void setHttp_url(String http_url) {
		this.http_url = http_url;
	}
	public String getHttp_crypto_flag() {
		return http_crypto_flag;
	}
	public void setHttp_crypto_flag(String http_crypto_flag) {
		this.http_crypto_flag = http_crypto_flag;
	}
	public String getHttp_crypto_algo() {
		return http_crypto_algo;
	}
	public void setHttp_crypto_algo(String http_crypto_algo) {
		this.http_crypto_algo = http_crypto_algo;
	}
	public String getHttp_crypto_server_pub_key() {
		return http_crypto_server_pub_key;
	}
	public void setHttp_crypto_server_pub_key(String http_crypto_server_pub_key) {
		this.http_crypto_server_pub_key = http_crypto_server_pub_key;
	}
	public String getHttp_crypto_server_pri_key() {
		return http_crypto_server_pri_key;
	}
	public void setHttp_crypto_server_pri_key(String http_crypto_server_pri_key) {
		this.http_crypto_server_pri_key = http_crypto_server_pri_key;
	}
	public String getHttp_crypto_app_pri_key() {
		return http_crypto_app_pri_key;
	}
	public void setHttp_crypto_app_pri_key(String http_crypto_app_pri_key) {
		this.http_crypto_app_pri_key = http_crypto_app_pri_key;
	}
	public String getHttp_crypto_app_pub_key() {
		return http_crypto_app_pub_key;
	}
	public void setHttp_crypto_app_pub_key(String http_crypto_app_pub_key) {
		this.http_crypto_app_pub_key = http_crypto_app_pub_key;
	}
	public String getHttp_crypto_channel_hash() {
		return http_crypto_channel_hash;
	}
	public void setHttp_crypto_channel_hash(String http_crypto_channel_hash) {
		this.http_crypto_channel_hash = http_crypto_channel_hash;
	}
	
}
