// Part of the stand-in disk server in stubs/ (see DiskStandIn): not any real service.
package standin;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/** One answer: status, headers (Set-Cookie may repeat) and body. */
public class HttpResponse {
	public int status = 200;
	public final List<String[]> headers = new ArrayList<String[]>();
	public byte[] body = new byte[0];

	public static HttpResponse text(int status, String text) {
		HttpResponse r = new HttpResponse();
		r.status = status;
		r.body = utf8(text);
		r.header("Content-Type", "text/plain; charset=utf-8");
		return r;
	}

	public static HttpResponse json(String json) {
		HttpResponse r = text(200, json);
		r.headers.clear();
		r.header("Content-Type", "application/json; charset=utf-8");
		return r;
	}

	public static HttpResponse bytes(byte[] data) {
		HttpResponse r = new HttpResponse();
		r.body = data;
		r.header("Content-Type", "application/octet-stream");
		return r;
	}

	public static HttpResponse redirect(String location) {
		HttpResponse r = text(302, "");
		r.header("Location", location);
		return r;
	}

	public HttpResponse header(String name, String value) {
		headers.add(new String[] { name, value });
		return this;
	}

	public HttpResponse cookie(String name, String value) {
		return header("Set-Cookie", name + "=" + value + "; path=/");
	}

	void write(OutputStream out) throws IOException {
		StringBuilder head = new StringBuilder("HTTP/1.1 " + status + " " + (status < 300 ? "OK" : status < 400 ? "Found" : "Error") + "\r\n");
		for (String[] h : headers)
			head.append(h[0]).append(": ").append(h[1]).append("\r\n");
		head.append("Content-Length: ").append(body.length).append("\r\nConnection: close\r\n\r\n");
		out.write(head.toString().getBytes("UTF-8"));
		out.write(body);
		out.flush();
	}

	static byte[] utf8(String s) {
		try {
			return s.getBytes("UTF-8");
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
}
