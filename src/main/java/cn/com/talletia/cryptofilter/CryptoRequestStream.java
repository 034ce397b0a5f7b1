/*
 * Replaces a servlet request body. The constructor drains the given input stream completely and
 * prints the received text to standard output. It then hands that text to CryptoFilter.decInput
 * with the request and response. The returned string's UTF-8 bytes are served from memory through
 * the ServletInputStream methods. Because the whole body is consumed at construction, this stream
 * has to be built before anything else reads the original input.
 */
package cn.com.talletia.cryptofilter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import javax.servlet.ReadListener;
import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

//读入整个请求体（UTF-8），解密后作为新的请求体
final class CryptoRequestStream extends ServletInputStream {
	private final ByteArrayInputStream decrypted;

	CryptoRequestStream(InputStream input, HttpServletRequest request, HttpServletResponse response) throws IOException {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		for (int len; (len = input.read(buf)) != -1;) {
			body.write(buf, 0, len);
		}
		String strInput = new String(body.toByteArray(), StandardCharsets.UTF_8);
		System.out.println("Request-密文:" + strInput);
		String result = CryptoFilter.decInput(strInput, request, response);
		decrypted = new ByteArrayInputStream(result.getBytes(StandardCharsets.UTF_8));
	}

	@Override
	public int read() throws IOException {
		return decrypted.read();
	}

	@Override
	public int read(byte[] b, int off, int len) throws IOException {
		return decrypted.read(b, off, len);
	}

	@Override
	public boolean isFinished() {
		// Becomes true once every byte of the result has been read, and is true at once for an
		// empty result.
		return decrypted.available() == 0;
	}

	@Override
	public boolean isReady() {
		return true;
	}

	@Override
	public void setReadListener(ReadListener readListener) {
		// Only blocking reads are offered, so registering a ReadListener for non-blocking I/O
		// throws.
		throw new UnsupportedOperationException("setReadListener");
	}
}
