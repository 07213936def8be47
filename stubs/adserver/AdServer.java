// Stand-in for the ad server that the library calls as http://adserver.example, which can't be had here.
// It serves the init and statistics calls on 127.0.0.1: java adserver.AdServer PORT DATA_FOLDER
// The init answer's data is DATA_FOLDER/<package>.json; runs reach it with -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=PORT.
package adserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class AdServer {
	// each statistic's form, for a test in the same JVM
	public static final List<String> statistics = Collections.synchronizedList(new ArrayList<String>());

	public static void main(String[] args) throws IOException {
		HttpServer server = start(Integer.parseInt(args[0]), new File(args[1]));
		System.out.println("ad server on 127.0.0.1:" + server.getAddress().getPort());
	}

	public static HttpServer start(int port, final File dataFolder) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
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
		return server;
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
