// Stand-in for the ad server that the library calls as https://adserver.example, which can't be had here.
// It serves the init and statistics calls on 127.0.0.1 over TLS with adserver.p12's certificate for adserver.example:
// java -Djavax.net.ssl.keyStore=stubs/adserver/adserver.p12 -Djavax.net.ssl.keyStorePassword=adserver adserver.AdServer PORT DATA_FOLDER
// PORT is a proxy whose tunnels (CONNECT) lead to it; runs reach it with -Dhttps.proxyHost=127.0.0.1 -Dhttps.proxyPort=PORT
// and trust it with javax.net.ssl.trustStore=adserver.p12. The init answer's data is DATA_FOLDER/<package>.json.
package adserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.net.ssl.SSLContext;

public class AdServer {
	// each statistic's form, for a test in the same JVM
	public static final List<String> statistics = Collections.synchronizedList(new ArrayList<String>());

	final HttpsServer server;
	final ServerSocket proxy;

	AdServer(HttpsServer server, ServerSocket proxy) {
		this.server = server;
		this.proxy = proxy;
	}

	public int getPort() {
		return proxy.getLocalPort();
	}

	public void stop() throws IOException {
		proxy.close();
		server.stop(0);
	}

	public static void main(String[] args) throws Exception {
		AdServer server = start(Integer.parseInt(args[0]), new File(args[1]));
		System.out.println("ad server on 127.0.0.1:" + server.getPort());
	}

	public static AdServer start(int port, final File dataFolder) throws Exception {
		HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
		server.createContext("/adlib/init/excuteInitPackageList.ctv", exchange -> {
			String form = readForm(exchange);
			String packageName = form.replaceAll("(^|.*&)package=([^&]*).*", "$2");
			File data = new File(dataFolder, packageName + ".json");
			send(exchange, data.isFile()
					? "{\"code\":\"Y\",\"desc\":\"\",\"data\":" + new String(Files.readAllBytes(data.toPath()), StandardCharsets.UTF_8) + "}"
					: "{\"code\":\"N\",\"desc\":\"등록되지 않은 앱입니다.\"}");
		});
		server.createContext("/adlib/statistics/excuteStatistics.ctv", exchange -> {
			String form = readForm(exchange);
			System.out.println(form);
			statistics.add(form);
			send(exchange, "{\"code\":\"Y\",\"desc\":\"\"}");
		});
		server.start();
		final ServerSocket proxy = new ServerSocket(port, 0, InetAddress.getByName("127.0.0.1"));
		new Thread(() -> {
			try {
				while (true) {
					Socket client = proxy.accept();
					// the CONNECT request's head, up to its empty line, then the tunnel
					InputStream in = client.getInputStream();
					for (int matched = 0, c; matched < 4 && (c = in.read()) != -1; ) {
						matched = c == "\r\n\r\n".charAt(matched) ? matched + 1 : c == '\r' ? 1 : 0;
					}
					Socket tls = new Socket("127.0.0.1", server.getAddress().getPort());
					client.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
					pipe(client, tls);
					pipe(tls, client);
				}
			} catch (IOException e) {
				// the proxy was closed
			}
		}).start();
		return new AdServer(server, proxy);
	}

	static void pipe(Socket from, Socket to) {
		new Thread(() -> {
			try {
				byte[] buffer = new byte[8192];
				for (int count; (count = from.getInputStream().read(buffer)) != -1; ) {
					to.getOutputStream().write(buffer, 0, count);
				}
			} catch (IOException e) {
				// one side closed
			}
			try {
				from.close();
				to.close();
			} catch (IOException e) {
			}
		}).start();
	}

	static String readForm(HttpExchange exchange) throws IOException {
		byte[] body = new byte[Integer.parseInt(exchange.getRequestHeaders().getFirst("Content-Length"))];
		new DataInputStream(exchange.getRequestBody()).readFully(body);
		return URLDecoder.decode(new String(body, StandardCharsets.UTF_8), "UTF-8");
	}

	static void send(HttpExchange exchange, String answer) throws IOException {
		byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
		exchange.sendResponseHeaders(200, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}
}
