/*
 * Starts a local HttpServer per test and sends requests through HttpHelper.request, recording the
 * listener's calls in events. The server echoes the method, the Cookie header and the body,
 * followed by a fixed text, so one result string shows what was sent. onTaskStart runs before
 * request returns, while the result arrives later, and waitFor polls for it. CookieHolder keeps
 * static state: the merged cookie string and the last redirect location.
 */
package com.selledor.commondisk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.selledor.commondisk.net.CookieHolder;
import com.selledor.commondisk.net.DiskCallback;
import com.selledor.commondisk.net.HttpHelper;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** How requests are sent and answered, which every disk job rests on. */
@RunWith(RobolectricTestRunner.class)
public class NetTest extends AppTestSupport {
	private HttpServer server;
	private final StringBuilder events = new StringBuilder();
	private final DiskCallback listener = new DiskCallback() {
		public void onTaskResult(int type, String rawResponse, String rawError) {
			events.append("result " + type + " [" + rawResponse + "] [" + rawError + "]\n");
		}

		public void onTaskStart(int type) {
			events.append("sent " + type + "\n");
		}
	};

	/**
	 * Each test starts its server through serve before this runs.
	 */
	@After
	public void stopServer() {
		server.stop(0);
	}

	private String serve(int status, String body, String... headers) throws Exception {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			String cookie = exchange.getRequestHeaders().getFirst("Cookie");
			String answer = exchange.getRequestMethod() + " " + cookie + " " + new String(exchange.getRequestBody().readAllBytes()) + body;
			for (int i = 0; i < headers.length; i += 2)
				exchange.getResponseHeaders().add(headers[i], headers[i + 1]);
			// A 302 is sent with length -1, which means no body, so the client sees only the
			// status and the Location header.
			exchange.sendResponseHeaders(status, status == 302 ? -1 : answer.getBytes().length);
			if (status != 302)
				exchange.getResponseBody().write(answer.getBytes());
			exchange.close();
		});
		server.start();
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/x";
	}

	@Test
	public void answersOnTheMainThreadAfterSendingAndKeepsCookies() throws Exception {
		String url = serve(200, "!", "Set-Cookie", "a=1; path=/", "Set-Cookie", "b=2");
		// The Cookie header given in the map is the one sent, not CookieHolder's. The answer's
		// Set-Cookie values then replace a=0 with a=1 and add b=2 while keeping c=3, with
		// attributes such as path dropped.
		CookieHolder.cookie = "a=0;c=3";
		Map<String, String> headers = new HashMap<String, String>();
		headers.put("Cookie", "k=v");
		HttpHelper.request(4, url, "x=1", listener, headers);
		assertEquals("sent 4\n", events.toString());
		waitFor("the answer", () -> events.toString().contains("result"));
		assertEquals("sent 4\nresult 4 [POST k=v x=1!] []\n", events.toString());
		List<String> cookies = Arrays.asList(CookieHolder.cookie.split(";"));
		assertTrue(cookies.toString(), cookies.containsAll(Arrays.asList("a=1", "b=2", "c=3")) && cookies.size() == 3);
		assertEquals("2", CookieHolder.getCookie("b", CookieHolder.cookie));
		assertEquals("", CookieHolder.getCookie("z", CookieHolder.cookie));
	}

	@Test
	public void aRedirectIsKeptNotFollowedAndAFailureIsAnError() throws Exception {
		String url = serve(302, "", "Location", "http://files.example/f1");
		HttpHelper.request(5, url, listener, null);
		waitFor("the answer", () -> events.toString().contains("result"));
		// The redirect is not followed: its Location is kept in CookieHolder.url, and both result
		// and error are empty.
		assertEquals("http://files.example/f1", CookieHolder.url);
		assertTrue(events.toString(), events.toString().contains("result 5 [] []"));

		server.stop(0);
		events.setLength(0);
		url = serve(500, "");
		HttpHelper.request(1, url, listener, null);
		waitFor("the answer", () -> events.toString().contains("result"));
		// A 500 status gives an empty result and the error text java.lang.Exception: HTTP 500.
		assertTrue(events.toString(), events.toString().contains("result 1 [] [java.lang.Exception: HTTP 500]"));
	}
}
