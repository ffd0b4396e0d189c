// Part of the stand-in disk server in stubs/ (see DiskStandIn): not any real service.
package standin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** One request as the stand-in reads it: absolute-URL (proxy) or origin form with a Host header. */
public class HttpRequest {
	public String method;
	/** "http", or "https" for a request that came through CONNECT and TLS. */
	public String scheme;
	public String host;
	public String path;
	public String query = "";
	public final Map<String, String> headers = new LinkedHashMap<String, String>();
	public byte[] body = new byte[0];
	/** Query and urlencoded form parameters, each name with all its values. */
	public final Map<String, List<String>> params = new LinkedHashMap<String, List<String>>();

	static HttpRequest read(String requestLine, InputStream in, String scheme) throws IOException {
		HttpRequest r = new HttpRequest();
		String[] parts = requestLine.split(" ");
		r.method = parts[0];
		r.scheme = scheme;
		String target = parts[1];
		for (String line = readLine(in); line != null && line.length() > 0; line = readLine(in)) {
			int colon = line.indexOf(':');
			r.headers.put(line.substring(0, colon).trim().toLowerCase(), line.substring(colon + 1).trim());
		}
		if (!target.startsWith("http"))
			target = scheme + "://" + r.headers.get("host") + target;
		URI uri = URI.create(target);
		r.host = uri.getHost();
		r.path = uri.getRawPath();
		if (uri.getRawQuery() != null)
			r.query = uri.getRawQuery();
		r.body = readBody(in, r.headers);
		r.addParams(r.query);
		String type = r.header("content-type");
		if (type.startsWith("application/x-www-form-urlencoded") || (type.length() == 0 && r.body.length > 0))
			r.addParams(new String(r.body, "UTF-8"));
		return r;
	}

	private static byte[] readBody(InputStream in, Map<String, String> headers) throws IOException {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		if ("chunked".equalsIgnoreCase(headers.get("transfer-encoding"))) {
			for (int size = Integer.parseInt(readLine(in).trim(), 16); size > 0; size = Integer.parseInt(readLine(in).trim(), 16)) {
				copy(in, body, size);
				readLine(in);
			}
			readLine(in);
		} else if (headers.containsKey("content-length")) {
			copy(in, body, Long.parseLong(headers.get("content-length")));
		}
		return body.toByteArray();
	}

	private static void copy(InputStream in, ByteArrayOutputStream out, long count) throws IOException {
		byte[] buffer = new byte[8192];
		while (count > 0) {
			int n = in.read(buffer, 0, (int) Math.min(buffer.length, count));
			if (n < 0)
				throw new IOException("body cut short");
			out.write(buffer, 0, n);
			count -= n;
		}
	}

	static String readLine(InputStream in) throws IOException {
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		int c;
		while ((c = in.read()) != -1 && c != '\n')
			if (c != '\r')
				line.write(c);
		if (c == -1 && line.size() == 0)
			return null;
		return line.toString("UTF-8");
	}

	private void addParams(String encoded) {
		for (String pair : encoded.split("&")) {
			if (pair.length() == 0)
				continue;
			int eq = pair.indexOf('=');
			String name = decode(eq < 0 ? pair : pair.substring(0, eq));
			String value = eq < 0 ? "" : decode(pair.substring(eq + 1));
			if (!params.containsKey(name))
				params.put(name, new ArrayList<String>());
			params.get(name).add(value);
		}
	}

	private static String decode(String s) {
		try {
			return URLDecoder.decode(s, "UTF-8");
		} catch (Exception e) {
			// The app sends some values unencoded; a stray '%' is taken as it is.
			return s;
		}
	}

	/** First value of a parameter, or "" when it is missing. */
	public String param(String name) {
		List<String> values = params.get(name);
		return values == null || values.isEmpty() ? "" : values.get(0);
	}

	public List<String> params(String name) {
		List<String> values = params.get(name);
		return values == null ? new ArrayList<String>() : values;
	}

	public String header(String name) {
		String value = headers.get(name.toLowerCase());
		return value == null ? "" : value;
	}

	/** The value of one cookie the client sent, or "". */
	public String cookie(String name) {
		for (String part : header("cookie").split(";")) {
			part = part.trim();
			if (part.startsWith(name + "="))
				return part.substring(name.length() + 1);
		}
		return "";
	}

	/** The parts of a multipart/form-data body, by field name; a file part keeps its bytes. */
	public Map<String, Part> multipart() throws IOException {
		Map<String, Part> parts = new LinkedHashMap<String, Part>();
		String type = header("content-type");
		String boundary = "--" + type.substring(type.indexOf("boundary=") + 9).trim();
		byte[] mark = boundary.getBytes("ISO-8859-1");
		int pos = indexOf(body, mark, 0);
		while (pos >= 0) {
			int start = pos + mark.length;
			if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-')
				break;
			int headerEnd = indexOf(body, "\r\n\r\n".getBytes("ISO-8859-1"), start);
			if (headerEnd < 0)
				break;
			String partHeaders = new String(body, start, headerEnd - start, "UTF-8");
			int next = indexOf(body, mark, headerEnd + 4);
			if (next < 0)
				next = body.length + 2;
			Part part = new Part();
			part.data = java.util.Arrays.copyOfRange(body, headerEnd + 4, Math.max(headerEnd + 4, next - 2));
			part.name = attribute(partHeaders, "name");
			part.filename = attribute(partHeaders, "filename");
			parts.put(part.name, part);
			pos = next < body.length ? next : -1;
		}
		return parts;
	}

	private static String attribute(String headers, String name) {
		int at = headers.indexOf("; " + name + "=\"");
		if (at < 0)
			return null;
		at += name.length() + 4;
		return headers.substring(at, headers.indexOf('"', at));
	}

	private static int indexOf(byte[] data, byte[] mark, int from) {
		outer: for (int i = from; i <= data.length - mark.length; i++) {
			for (int j = 0; j < mark.length; j++)
				if (data[i + j] != mark[j])
					continue outer;
			return i;
		}
		return -1;
	}

	public static class Part {
		public String name;
		public String filename;
		public byte[] data;

		public String text() throws IOException {
			return new String(data, "UTF-8");
		}
	}
}
