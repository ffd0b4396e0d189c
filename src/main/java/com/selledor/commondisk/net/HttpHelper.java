/*
 * Each call to request chooses GET or POST by whether a body is given. send reports onTaskStart on
 * the caller's thread, runs execute on a new Thread, and posts the outcome to the main looper.
 * execute sets headers, writes the body, records cookies and any redirect target in CookieHolder,
 * then reads the body, unzipping gzip. A failure is reported as the exception's toString with an
 * empty body, so the body and the error are never both non-empty.
 */
package com.selledor.commondisk.net;

import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Iterator;
import java.util.Map;
import java.util.zip.GZIPInputStream;

/**
 * Sends a disk request off the main thread and answers on it with
 * listener.onTaskResult(type, body, "") or (type, "", error). Set-Cookie is kept in CookieHolder,
 * and a redirect is not followed: its Location is kept in CookieHolder.url.
 */
public class HttpHelper {
	/**
	 * Bound to the main looper so results reach listeners on the UI thread, whatever thread called
	 * request.
	 */
	private static final Handler mainHandler = new Handler(Looper.getMainLooper());

	/** POST with the given body. */
	public static void request(int type, String url, String body, DiskCallback listener, Map headers) {
		send(type, url, body, listener, headers);
	}

	/** GET. */
	public static void request(int type, String url, DiskCallback listener, Map headers) {
		send(type, url, null, listener, headers);
	}

	private static void send(final int type, final String url, final String body, final DiskCallback listener, final Map headers) {
		// Runs on the calling thread, before the request thread starts.
		if (listener != null)
			listener.onTaskStart(type);
		new Thread() {
			@Override
			public void run() {
				String result = "";
				String error = "";
				try {
					result = execute(url, body, headers);
				} catch (Exception e) {
					e.printStackTrace();
					error = e.toString();
				}
				// Copied into final locals because the anonymous Runnable can only capture final
				// variables, and result and error are reassigned above.
				final String answer = result;
				final String failure = error;
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						if (listener != null)
							listener.onTaskResult(type, answer, failure);
					}
				});
			}
		}.start();
	}

	private static String execute(String url, String body, Map headers) throws Exception {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		// Redirects are not followed, so the Location of a 3xx answer can be kept in
		// CookieHolder.url.
		conn.setInstanceFollowRedirects(false);
		// 30 s to connect and 60 s between reads; a timeout is thrown and reported as the error.
		conn.setConnectTimeout(30000);
		conn.setReadTimeout(60000);
		conn.setRequestMethod(body == null ? "GET" : "POST");
		if (headers != null) {
			for (Iterator it = headers.entrySet().iterator(); it.hasNext();) {
				Map.Entry header = (Map.Entry) it.next();
				// Null header values are skipped rather than sent.
				if (header.getValue() != null)
					conn.setRequestProperty((String) header.getKey(), (String) header.getValue());
			}
		}
		try {
			if (body != null) {
				conn.setDoOutput(true);
				OutputStream out = conn.getOutputStream();
				out.write(body.getBytes("UTF-8"));
				out.close();
			}
			int code = conn.getResponseCode();
			// Cookies are saved before the status check, so even an error answer's Set-Cookie
			// values are kept.
			CookieHolder.saveCookies(conn.getHeaderFields());
			if (code >= 300 && code < 400 && conn.getHeaderField("Location") != null)
				CookieHolder.url = conn.getHeaderField("Location");
			// Any status of 400 or above is thrown. A 404 reaches the listener as the error
			// "java.lang.Exception: HTTP 404".
			if (code >= 400)
				throw new Exception("HTTP " + code);
			InputStream in = conn.getInputStream();
			if ("gzip".equalsIgnoreCase(conn.getContentEncoding()))
				in = new GZIPInputStream(in);
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			for (int n = in.read(buffer); n != -1; n = in.read(buffer))
				bytes.write(buffer, 0, n);
			in.close();
			return bytes.toString("UTF-8");
		} finally {
			conn.disconnect();
		}
	}
}
