/*
 * Starts the example server once on a free port and sends real HTTP requests to it. The tests
 * cover the combined filter, the decrypt-only and encrypt-only filters, init parameters that
 * switch one side off, and the Axis2 service. Requests are encrypted with a channel's server key
 * and answers decrypted with its app key, both taken from CryptoConfig for the channel sent in the
 * headers. The helper send sets headers and writes the body, then read fetches the response and
 * asserts status 200 and an exact Content-Length.
 */
package cn.com.talletia.cryptofilter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import cn.com.talletia.crypto.encdec.CryptoOperator;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.EnumSet;

import javax.servlet.DispatcherType;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

//经ExampleServer以真实HTTP请求检验各过滤器与Axis2服务
public class CryptoFilterTest {
	private static final String TEXT = "你好, crypto filter";
	private static Server server;
	private static String base;
	private static CryptoConfig desChannel;

	@BeforeClass
	public static void startServer() throws Exception {
		// Port 0 lets Jetty pick a free port, and baseUrl reads the chosen one back from the first
		// connector.
		server = ExampleServer.start(0);
		base = baseUrl(server);
		// Loaded once for the des tests that address a single filter by path.
		desChannel = CryptoConfig.loadCryptoConfigByChannel("demo-des");
	}

	@AfterClass
	public static void stopServer() throws Exception {
		server.stop();
	}

	private static String baseUrl(Server server) {
		return "http://127.0.0.1:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort();
	}

	private static CryptoOperator operator(String algo) {
		CryptoOperator opr = new CryptoOperator();
		opr.setAlgo(algo);
		return opr;
	}

	/**
	 * A null algo sends no crypto headers, and a null body leaves the request as GET; writing a
	 * body turns it into POST.
	 */
	private static HttpURLConnection send(String url, String algo, String channel, String body) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		if (algo != null) {
			conn.setRequestProperty(CryptoFilter.HTTP_HEADER_X_CRYPTO_FLAG, "Y");
			conn.setRequestProperty(CryptoFilter.HTTP_HEADER_X_CRYPTO_ALGO, algo);
			conn.setRequestProperty(CryptoFilter.HTTP_HEADER_X_CHANNEL_HASH, channel);
		}
		if (body != null) {
			conn.setDoOutput(true);
			conn.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
		}
		return conn;
	}

	private static String read(HttpURLConnection conn) throws IOException {
		// getResponseCode sends the request if it has not gone out yet.
		assertEquals(200, conn.getResponseCode());
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		InputStream in = conn.getInputStream();
		byte[] buf = new byte[4096];
		for (int len; (len = in.read(buf)) != -1;) {
			body.write(buf, 0, len);
		}
		// Compares the header with the bytes actually received, so a filter that rewrites the body
		// must also correct Content-Length; -1 means no header and skips the check.
		if (conn.getContentLength() >= 0) {
			assertEquals("Content-Length", conn.getContentLength(), body.size());
		}
		return new String(body.toByteArray(), StandardCharsets.UTF_8);
	}

	//密文请求经path回显，回答应是用app公钥加密的原文，并带回加密响应头；明文不得出现在日志里
	private static void assertEncryptedEcho(String path, String algo, String channel) throws IOException {
		CryptoConfig config = CryptoConfig.loadCryptoConfigByChannel(channel);
		CryptoOperator opr = operator(algo);
		PrintStream stdout = System.out;
		ByteArrayOutputStream log = new ByteArrayOutputStream();
		// Standard output is captured only around the request, so the log check sees what the
		// in-process server printed; finally restores it even when read fails.
		System.setOut(new PrintStream(log, true, "UTF-8"));
		HttpURLConnection conn;
		String answer;
		try {
			conn = send(base + path, algo, channel, opr.encrypt(TEXT, config.getHttp_crypto_server_pub_key()));
			answer = read(conn);
		} finally {
			System.setOut(stdout);
		}
		// Only the plaintext is searched for, so printing the ciphertext is allowed.
		assertFalse(new String(log.toByteArray(), StandardCharsets.UTF_8).contains(TEXT));
		// The answer is opened with the channel's app private key, not the key the request was
		// encrypted with.
		assertEquals(TEXT, opr.decrypt(answer, config.getHttp_crypto_app_pri_key()));
		assertEquals("Y", conn.getHeaderField(CryptoFilter.HTTP_HEADER_X_CRYPTO_FLAG));
		assertEquals(algo, conn.getHeaderField(CryptoFilter.HTTP_HEADER_X_CRYPTO_ALGO));
		assertEquals(channel, conn.getHeaderField(CryptoFilter.HTTP_HEADER_X_CHANNEL_HASH));
	}

	@Test
	public void cryptoFilterDecryptsAndEncryptsRabinChannel() throws IOException {
		assertEncryptedEcho("/crypto/echo", "rabin", "demo-rabin");
	}

	@Test
	public void cryptoFilterUsesEncryptedDesChannelConfig() throws IOException {
		assertEncryptedEcho("/crypto/echo", "des", "demo-des");
	}

	@Test
	public void bodiesPassUnchangedWithoutHeadersOrMatchingChannel() throws IOException {
		// Covers three pass-through cases: no crypto headers, a channel unknown to the config, and
		// a rabin header on a channel configured for des.
		assertEquals(TEXT, read(send(base + "/crypto/echo", null, null, TEXT)));
		assertEquals(TEXT, read(send(base + "/crypto/echo", "des", "unknown-channel", TEXT)));
		assertEquals(TEXT, read(send(base + "/crypto/echo", "rabin", "demo-des", TEXT)));
	}

	@Test
	public void requestFilterOnlyDecrypts() throws IOException {
		String cipher = operator("des").encrypt(TEXT, desChannel.getHttp_crypto_server_pub_key());
		assertEquals(TEXT, read(send(base + "/request/echo", "des", "demo-des", cipher)));
	}

	@Test
	public void responseFilterOnlyEncrypts() throws IOException {
		String answer = read(send(base + "/response/echo", "des", "demo-des", TEXT));
		assertEquals(TEXT, operator("des").decrypt(answer, desChannel.getHttp_crypto_app_pri_key()));
	}

	//CryptoFilter只挂param=false这一项时的服务
	private static Server ownServer(String param) throws Exception {
		// Builds a separate server with only CryptoFilter, so one init parameter can change
		// without touching the shared server.
		Server own = new Server(0);
		ServletContextHandler context = new ServletContextHandler();
		FilterHolder filter = context.addFilter(CryptoFilter.class, "/*", EnumSet.of(DispatcherType.REQUEST));
		filter.setInitParameter(param, "false");
		context.addServlet(ExampleServer.EchoServlet.class, "/*");
		own.setHandler(context);
		own.start();
		return own;
	}

	@Test
	public void initParamsTurnOffOneSide() throws Exception {
		// With cryptoResponse=false the request is still decrypted, but the echo comes back plain.
		Server own = ownServer("cryptoResponse");
		try {
			String cipher = operator("des").encrypt(TEXT, desChannel.getHttp_crypto_server_pub_key());
			assertEquals(TEXT, read(send(baseUrl(own) + "/echo", "des", "demo-des", cipher)));
		} finally {
			own.stop();
		}
		// With cryptoRequest=false plain text is accepted, and the answer is still encrypted.
		own = ownServer("cryptoRequest");
		try {
			String answer = read(send(baseUrl(own) + "/echo", "des", "demo-des", TEXT));
			assertEquals(TEXT, operator("des").decrypt(answer, desChannel.getHttp_crypto_app_pri_key()));
		} finally {
			own.stop();
		}
	}

	@Test
	public void axis2ServiceDecryptsParameterAndEncryptsAnswer() throws IOException {
		CryptoConfig config = CryptoConfig.loadCryptoConfigByChannel("demo-rabin");
		CryptoOperator rabin = operator("rabin");
		String cipher = rabin.encrypt(TEXT, config.getHttp_crypto_server_pub_key());
		// Base64 may contain +, / and =, so the cipher is URL-encoded for the query string; the
		// null body keeps this request a GET.
		HttpURLConnection conn = send(base + "/services/EchoService/echo?cipher=" + URLEncoder.encode(cipher, "UTF-8"),
				"rabin", "demo-rabin", null);
		String xml = read(conn);
		// Takes the text between the first <return> and </return> tags of the XML reply.
		String answer = xml.substring(xml.indexOf("<return>") + "<return>".length(), xml.indexOf("</return>"));
		// The service adds "echo:" before encrypting, so the decrypted answer carries that prefix.
		assertEquals("echo:" + TEXT, rabin.decrypt(answer, config.getHttp_crypto_app_pri_key()));
		assertEquals("rabin", conn.getHeaderField(CryptoFilter.HTTP_HEADER_X_CRYPTO_ALGO));
	}
}
