/*
 * Collects every byte a servlet writes into memory instead of sending it. getStringContent returns
 * all bytes written so far as UTF-8 text and can be called repeatedly.
 */
package cn.com.talletia.cryptofilter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import javax.servlet.ServletOutputStream;
import javax.servlet.WriteListener;

//缓存servlet写出的响应，供加密后再写回
final class CryptoResponseStream extends ServletOutputStream {
	private final ByteArrayOutputStream buffer = new ByteArrayOutputStream();

	@Override
	public void write(int b) throws IOException {
		buffer.write(b);
	}

	@Override
	public void write(byte[] b, int off, int len) throws IOException {
		buffer.write(b, off, len);
	}

	public String getStringContent() {
		return new String(buffer.toByteArray(), StandardCharsets.UTF_8);
	}

	@Override
	public boolean isReady() {
		return true;
	}

	@Override
	public void setWriteListener(WriteListener writeListener) {
		// Async writes are not offered; isReady always reports true because writes only go to
		// memory.
		throw new UnsupportedOperationException("setWriteListener");
	}
}
