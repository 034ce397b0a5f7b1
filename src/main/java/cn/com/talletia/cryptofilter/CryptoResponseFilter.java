/*
 * Encryption-only variant of CryptoFilter. When the crypto headers are present and cryptoResponse
 * is on, the response is wrapped in a CryptoResponseWrapper. After the chain returns, finish
 * encrypts the buffered output and writes it to the real response.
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

public class CryptoResponseFilter implements Filter {
	
	private boolean cryptoResponse = true;	//是否加密响应

	public CryptoResponseFilter(){

	}
	
	public void doFilter( ServletRequest request, 
			  ServletResponse response, 
			  FilterChain chain ) throws IOException, ServletException {
		
		if(request instanceof HttpServletRequest){		
			// The header check fails outright when response encryption is disabled.
			boolean isReqCrypto = CryptoFilter.checkIfCrypto(request, cryptoResponse);
			if(response instanceof HttpServletResponse && isReqCrypto && cryptoResponse){
				HttpServletRequest req = (HttpServletRequest)request;
				response = new CryptoResponseWrapper( req, (HttpServletResponse)response);			
				chain.doFilter( request, response );
				((CryptoResponseWrapper) response).finish();
				// Returning here keeps the chain from running a second time below.
				return;
			}
		}
		
		// Non-HTTP and non-crypto requests pass through unchanged.
		chain.doFilter( request, response );
	}

	public void init(FilterConfig config)     throws ServletException {
		String responseParam = config.getInitParameter("cryptoResponse");
		if(responseParam != null){
			cryptoResponse = Boolean.valueOf(responseParam);
		}
	}

	public void destroy() {
	}
  
	

}
