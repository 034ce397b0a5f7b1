/*
 * Decrypts a configuration value as Base64 DES ciphertext under a fixed built-in key and returns
 * the UTF-8 text.
 */
package cn.com.talletia.crypto.encdec;

/**
 * 配置值解密：配置值为DES_KEY下的des密文（Base64）。
 */
public class Encrypt {

	private static final String DES_KEY = "TlT@cfg8";

	//不是des密文（如明文json）时抛出异常
	public static String Decrypt(String value) {
		CryptoOperator opr = new CryptoOperator();
		opr.setAlgo("des");
		return opr.decrypt(value, DES_KEY);
	}
}
