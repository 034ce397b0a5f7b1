/*
 * Request wrapper whose getInputStream and getReader both read the body through a
 * CryptoRequestStream. That stream is built over the original input stream and is given the
 * request and response.
 */
package cn.com.talletia.cryptofilter;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpServletResponse;

//以解密输入流替换原请求体
final class CryptoRequestWrapper extends HttpServletRequestWrapper {
	private final ServletInputStream inStream;
	private final BufferedReader reader;

	CryptoRequestWrapper(HttpServletRequest request, HttpServletResponse response) throws IOException {
		super(request);
		
		System.out.println("create CryptoRequestWrapper:"+request.getRequestURL());
		// Both streams are created eagerly here, so the original input stream is obtained as soon
		// as the wrapper is built.
		inStream = new CryptoRequestStream(request.getInputStream(), request, response);
		// The reader shares inStream, so mixing getReader and getInputStream reads one source;
		// InputStreamReader without a charset uses the platform default.
		reader = new BufferedReader(new InputStreamReader(inStream));
	}

	public ServletInputStream getInputStream() throws IOException {
		return inStream;
	}

	public BufferedReader getReader() throws IOException {
		return reader;
	}
}
