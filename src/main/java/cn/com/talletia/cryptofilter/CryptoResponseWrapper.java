/*
 * Response wrapper that sends the servlet's output into a CryptoResponseStream instead of the
 * client. getOutputStream creates the stream on first use, and getWriter wraps that same stream.
 * finish flushes the writer, reads back the buffered text and encrypts it with
 * CryptoFilter.encInput. It then sets the byte length and writes the result through the original
 * response's writer.
 */
package cn.com.talletia.cryptofilter;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

//缓存响应输出，在finish时加密后写回原响应
final class CryptoResponseWrapper extends HttpServletResponseWrapper {
	/**
	 * Kept separately so finish can write to the wrapped response and skip this wrapper's
	 * buffering.
	 */
	private final HttpServletResponse response;
	private final HttpServletRequest request;
	
	private PrintWriter pw;

	public CryptoResponseStream filterOutputStream;//过滤输出流
	private int contentLength;
	private String contentType;
	  
	public CryptoResponseWrapper(HttpServletRequest request, HttpServletResponse response)
	{
		super(response);
		System.out.println("create CryptoResponseWrapper:"+request.getRequestURL());
		this.request = request;
		this.response=response;
	}
	@Override  
	public ServletOutputStream getOutputStream() throws IOException {  
		if (filterOutputStream == null) {
			filterOutputStream = new CryptoResponseStream();//过滤输出流
		}
		return filterOutputStream;
	}  
	  
	@Override  
	public PrintWriter getWriter() throws IOException {
		if (pw == null) {
			if (filterOutputStream == null) {
				filterOutputStream = new CryptoResponseStream();
			}
			// The charset is read from the wrapped response on first call, so changing the
			// encoding after getWriter does not affect this writer.
			pw = new PrintWriter( new OutputStreamWriter(getOutputStream(), getResponse().getCharacterEncoding()));
		}
		return pw;
	} 
	  
	@Override  
	public void setContentLength(int length) {  
		this.contentLength = length;  
		// The plain length passes through here; finish later sets the length of the ciphertext
		// instead.
		super.setContentLength(length);  
	}  
	  
	public int getContentLength() {  
		return contentLength;  
	}  
	  
	@Override  
	public void setContentType(String type) {  
		this.contentType = type;  
		super.setContentType(type);  
	}  
	  
	public String getContentType() {  
		return contentType;  
	}  
  
	public String getContent() throws IOException {  
		// Flushing pushes characters still held in the PrintWriter and encoder into the stream; if
		// none existed, getWriter creates one first.
		getWriter().flush();//调用自身接口
		return filterOutputStream.getStringContent();  
	}  
  
	public void finish() throws IOException {  
		String content = getContent();
		System.out.println("Response-明文长度:" + content.length());//明文不入日志
		
		long t1 = System.currentTimeMillis();
		// The wrapped response is passed so encInput can add its crypto headers before the body is
		// written.
		String result = CryptoFilter.encInput(content, request, response);
		long t2 = System.currentTimeMillis();
		System.out.println("Response-密文:" + result);  
		// E.g. 250 ms between t1 and t2 prints 0.25 seconds.
		System.out.println("Response-加密耗时:" + (t2-t1)/1000.0 + "秒");
		
		// Counts bytes, not characters, in the response's encoding: "你好" in UTF-8 is 2 characters
		// but 6 bytes.
		response.setContentLength(result.getBytes(response.getCharacterEncoding()).length);
		PrintWriter out = response.getWriter();
		try {
			out.write(result);
			out.flush();
		} finally {
			 // Closing the original writer completes the response; nothing can be written after
			 // finish.
			 out.close();
		} 
	}  
	
}
