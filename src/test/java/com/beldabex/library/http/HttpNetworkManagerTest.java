/*
 * Tests HttpNetworkManager against an in-process HTTP server on a free local port: /echo replies
 * with the request method and the query or body, and /file replies with FILE_SIZE zero bytes. The
 * listeners append each result or error code to answers, and each download progress value to
 * progress. After waitFor polls until enough answers arrive, the tests compare these lists. The
 * cases cover how each call type encodes a form, refusal of a second call to a URL still in
 * flight, errors from a closed port, and file size and download.
 */
package com.beldabex.library.http;

import static com.beldabex.library.BecomeAdLibraryTest.closedPort;
import static com.beldabex.library.BecomeAdLibraryTest.waitFor;
import static org.junit.Assert.assertEquals;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HttpNetworkManagerTest {
	/**
	 * This is 3 MiB; the file size test expects getFileSize to answer "3" for it.
	 */
	static final int FILE_SIZE = 3 * 1024 * 1024;
	@Rule
	public TemporaryFolder temp = new TemporaryFolder();
	HttpServer server;
	String base;
	final List<String> answers = new ArrayList<String>();
	final List<Integer> progress = new ArrayList<Integer>();
	/**
	 * A non-ASCII value shows whether each call type escapes the form or sends it as is.
	 */
	final List<NameValuePair> form = Arrays.<NameValuePair>asList(new BasicNameValuePair("name", "값"));

	final HttpNetworkManager.HttpNetworkListener listener = new HttpNetworkManager.HttpNetworkListener() {
		public void onComplete(String result) {
			answers.add(result);
		}
		public void onError(int errorCode) {
			answers.add("error " + errorCode);
		}
	};

	final HttpNetworkManager.HttpFileDownLoadListener downloadListener = new HttpNetworkManager.HttpFileDownLoadListener() {
		public void onProgress(int value) {
			progress.add(value);
		}
		public void onComplete(String result) {
			answers.add(result);
		}
		public void onError(int errorCode) {
			answers.add("error " + errorCode);
		}
	};

	@Before
	public void setUp() throws IOException {
		// /echo answers the method and the query or body; /file answers FILE_SIZE bytes
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/echo", exchange -> {
			String query = exchange.getRequestURI().getRawQuery();
			send(exchange, (exchange.getRequestMethod() + " " + (query != null ? query : HttpNetworkManager.convertStreamToString(exchange.getRequestBody()))).getBytes(StandardCharsets.UTF_8));
		});
		server.createContext("/file", exchange -> send(exchange, new byte[FILE_SIZE]));
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	@After
	public void tearDown() {
		server.stop(0);
	}

	static void send(HttpExchange exchange, byte[] body) throws IOException {
		// Giving the length up front sets Content-Length, so the client knows the total size of
		// the body.
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	@Test
	public void callsHandTheServerAnswerToTheListener() throws Exception {
		HttpNetworkManager.postExecute(base + "/echo", form, listener);
		waitFor(() -> answers.size() == 1);
		HttpNetworkManager.getExecute(base + "/echo", form, listener);
		waitFor(() -> answers.size() == 2);
		// postNoneThread is checked as soon as it returns, with no wait, because it delivers its
		// answer before returning.
		HttpNetworkManager.postNoneThread(base + "/echo", form, listener);
		// postExecute sends the value form-escaped, while getExecute's query and postNoneThread's
		// body arrive unescaped; each echoed answer ends in a newline.
		assertEquals(Arrays.asList("POST name=%EA%B0%92\n", "GET name=값\n", "POST name=값\n"), answers);
	}

	@Test
	public void secondCallToAUrlInFlightIsRefused() throws Exception {
		HttpNetworkManager.postExecute(base + "/echo", form, listener);
		// The second call is refused at once with ERROR_DUPLICATION_URL while the first is still
		// running; the first call's answer arrives later.
		HttpNetworkManager.postExecute(base + "/echo", form, listener);
		assertEquals(Arrays.asList("error " + HttpNetworkManager.HttpNetworkListener.ERROR_DUPLICATION_URL), answers);
		waitFor(() -> answers.size() == 2);
	}

	@Test
	public void unreachableServerGivesAnError() throws Exception {
		// A closed port makes both the form call and the download report ERROR_EXCEPTION.
		HttpNetworkManager.postExecute("http://127.0.0.1:" + closedPort() + "/echo", form, listener);
		waitFor(() -> answers.size() == 1);
		assertEquals("error " + HttpNetworkManager.HttpNetworkListener.ERROR_EXCEPTION, answers.get(0));

		HttpNetworkManager.getFileDownload("http://127.0.0.1:" + closedPort() + "/file", temp.newFile().getPath(), downloadListener);
		waitFor(() -> answers.size() == 2);
		assertEquals("error " + HttpNetworkManager.HttpNetworkListener.ERROR_EXCEPTION, answers.get(1));
	}

	@Test
	public void fileSizeAndDownloadWithProgress() throws Exception {
		HttpNetworkManager.getFileSize(base + "/file", listener);
		waitFor(() -> answers.size() == 1);
		assertEquals("3", answers.get(0));

		File file = temp.newFile();
		HttpNetworkManager.getFileDownload(base + "/file", file.getPath(), downloadListener);
		waitFor(() -> answers.size() == 2);
		// The last progress value reaches 100, and the written file holds all FILE_SIZE bytes.
		assertEquals(Integer.valueOf(100), progress.get(progress.size() - 1));
		assertEquals(FILE_SIZE, file.length());
	}
}
