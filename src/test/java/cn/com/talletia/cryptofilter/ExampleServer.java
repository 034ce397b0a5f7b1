package cn.com.talletia.cryptofilter;

import cn.com.talletia.cryptofilter.ws.WSCryptoRequestFilter;
import cn.com.talletia.cryptofilter.ws.WSCryptoResponseFilter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.EnumSet;

import javax.servlet.DispatcherType;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.axis2.context.ConfigurationContext;
import org.apache.axis2.description.AxisService;
import org.apache.axis2.engine.AxisConfiguration;
import org.apache.axis2.transport.http.AxisServlet;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;

/**
 * 示例宿主：内嵌Jetty，三个过滤器各挂在回显servlet前；Axis2的AxisServlet挂在/services/*，
 * 部署一个用WSCryptoFilter解密参数、加密回答的POJO服务。
 * 启动：mvn -q test-compile exec:java [-Dexec.args=端口]
 */
public class ExampleServer {

	//以UTF-8文本回显从getInputStream()读到的请求体
	public static class EchoServlet extends HttpServlet {
		/**
		 * Only POST is handled, so a GET to an echo path gets HttpServlet's default error
		 * response.
		 */
		@Override
		protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws IOException {
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			InputStream in = req.getInputStream();
			byte[] buf = new byte[4096];
			for (int len; (len = in.read(buf)) != -1;) {
				body.write(buf, 0, len);
			}
			resp.setContentType("text/plain;charset=UTF-8");
			// The body is written through getOutputStream, so whatever stream the filters put in
			// place receives it.
			resp.getOutputStream().write(body.toByteArray());
		}
	}

	//GET /services/EchoService/echo?cipher=密文
	public static class EchoService {
		public String echo(String cipher) {
			String text = new WSCryptoRequestFilter().decAxis2Input(cipher);
			return new WSCryptoResponseFilter().encAxis2Input("echo:" + text);
		}
	}

	//启动并返回服务，port为0时任取空闲端口
	public static Server start(int port) throws Exception {
		Server server = new Server(port);
		ServletContextHandler context = new ServletContextHandler();
		ServletHolder echo = context.addServlet(EchoServlet.class, "/crypto/*");
		// One servlet answers all three prefixes, so only the filter in front of it differs
		// between them.
		echo.getRegistration().addMapping("/request/*", "/response/*");
		EnumSet<DispatcherType> types = EnumSet.of(DispatcherType.REQUEST);
		context.addFilter(CryptoFilter.class, "/crypto/*", types);
		context.addFilter(CryptoRequestFilter.class, "/request/*", types);
		context.addFilter(CryptoResponseFilter.class, "/response/*", types);
		// Init order 1 has Jetty initialise AxisServlet during start, so the configuration context
		// attribute read below already exists.
		context.addServlet(AxisServlet.class, "/services/*").setInitOrder(1);
		server.setHandler(context);
		server.start();

		ConfigurationContext configContext = (ConfigurationContext) context.getServletContext()
				.getAttribute(AxisServlet.CONFIGURATION_CONTEXT);
		AxisConfiguration axisConfig = configContext.getAxisConfiguration();
		// Builds the service from EchoService's public methods, and the name set next gives it the
		// /services/EchoService path.
		AxisService service = AxisService.createService(EchoService.class.getName(), axisConfig);
		service.setName("EchoService");
		axisConfig.addService(service);
		System.out.println("ExampleServer started on port " + ((ServerConnector) server.getConnectors()[0]).getLocalPort());
		return server;
	}

	public static void main(String[] args) throws Exception {
		// join blocks main until the server stops; port 8080 is used when no argument is given.
		start(args.length > 0 ? Integer.parseInt(args[0]) : 8080).join();
	}
}
