/*
 * Wraps CryptoFilter's static encryption and decryption for web-service use, timing each call and
 * printing the elapsed seconds to standard output. The Axis2 variants fetch the servlet request
 * and response from the Axis2 MessageContext bound to the current call and pass them to encInput
 * or decInput. When no MessageContext is current, both lookups print a notice and return null, and
 * those nulls are handed on to CryptoFilter unchanged.
 */
package cn.com.talletia.cryptofilter.ws;

import cn.com.talletia.cryptofilter.CryptoFilter;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.axis2.context.MessageContext;
import org.apache.axis2.transport.http.HTTPConstants;

public class WSCryptoFilter {

	public String encInput(String strInput, HttpServletRequest req,
			HttpServletResponse response) {

		long t1 = System.currentTimeMillis();

		String result = CryptoFilter.encInput(strInput, req, response);

		long t2 = System.currentTimeMillis();
		
		// Milliseconds are divided by 1000.0 to print fractional seconds, so a 1500 ms call prints
		// 1.5.
		System.out.println("WS Response-加密耗时:" + ((t2 - t1)/1000.0) + "秒");
		
		return result;
	}

	public String decInput(String strInput, HttpServletRequest req,
			HttpServletResponse response) {
		
		long t1 = System.currentTimeMillis();

		String strDecInput = CryptoFilter.decInput(strInput, req, response);

		long t2 = System.currentTimeMillis();
		
		System.out.println("WS Request-解密耗时:" + ((t2 - t1)/1000.0) + "秒");

		return strDecInput;
	}
	
	public String encAxis2Input(String strInput)
	{
		// Request and response are each looked up separately from the same current context.
		return encInput(strInput, getAxis2Request(), getAxis2Response());
	}

	public String decAxis2Input(String strInput)
	{
		return decInput(strInput, getAxis2Request(), getAxis2Response());
	}

	/**
	 * 从通讯上下文中获取请求对象
	 */
	public HttpServletRequest getAxis2Request() {

		MessageContext mc = MessageContext.getCurrentMessageContext();

		if (mc == null) {
			System.out.println("无法获取到MessageContext");
			return null;
		}

		return (HttpServletRequest) mc
				.getProperty(HTTPConstants.MC_HTTP_SERVLETREQUEST);
	}

	/**
	 * 从通讯上下文中获取响应对象
	 */
	public HttpServletResponse getAxis2Response() {

		MessageContext mc = MessageContext.getCurrentMessageContext();

		if (mc == null) {
			System.out.println("无法获取到MessageContext");
			return null;
		}

		return (HttpServletResponse) mc
				.getProperty(HTTPConstants.MC_HTTP_SERVLETRESPONSE);
	}

}
