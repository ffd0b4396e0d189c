// Part of the stand-in disk server in stubs/ (see DiskStandIn): not any real service.
package standin;

import java.io.File;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 华为网盘 as HuaweiDiskApi, RootUploadTask and HuaweiParser use it: paths under "/Netdisk", signed
 * rest.php calls, a two-step login, uploads held until nsp.vfs.mkfile adds them to a folder.
 */
public class HuaweiDisk extends Disk {
	/** The folder every account has in its root; it is marked as a system item and kept. */
	static final String SYSTEM = "system";
	private final Map<String, String> keys = new HashMap<String, String>();
	/** Session id to its secret. */
	private final Map<String, String> secrets = new HashMap<String, String>();
	/** Uploaded files not yet added to a folder, by their upload path. */
	private final Map<String, byte[]> uploads = new HashMap<String, byte[]>();
	private final String serverKey = token();
	/** Login nonces already used: a response replayed with its nonce is refused. */
	private final Set<String> nonces = new HashSet<String>();

	public HuaweiDisk(File root) {
		super(root);
	}

	@Override
	public HttpResponse handle(HttpRequest r) throws Exception {
		if (r.path.equals("/loginauth.php")) {
			if (r.param("k").length() > 0) {
				if (keys.remove(r.param("k")) == null)
					return HttpResponse.json("{\"retcode\":\"2\"}");
				new File(root, SYSTEM).mkdir();
				String sid = token();
				secrets.put(sid, token());
				return HttpResponse.text(200, "").cookie("session", sid).cookie("secret", secrets.get(sid));
			}
			if (!logsIn(r.param("nsp_user"), null) || r.param("response").length() == 0 || !nonces.add(r.param("nonce")))
				return HttpResponse.json("{\"retcode\":\"1\"}");
			String k = token();
			keys.put(k, r.param("nsp_user"));
			return HttpResponse.json("{\"retcode\":\"0\",\"k\":\"" + k + "\"}");
		}
		if (r.path.equals("/download")) {
			return serve(sign(r.param("id")).equals(r.param("sig")) ? byId(r.param("id")) : null);
		}
		if (r.path.equals("/upload/up.php")) {
			if (!secrets.containsKey(r.param("nsp_sid")))
				return HttpResponse.text(403, "not logged in");
			HttpRequest.Part part = r.multipart().get("Filedata");
			String ts = System.currentTimeMillis() + "";
			String path = "/upload/" + token() + "/" + part.filename;
			uploads.put(path, part.data);
			return HttpResponse.json("{\"Filedata\":{\"name\":" + q(part.filename) + ",\"sig\":\"" + sign(path + ts) + "\",\"size\":\""
					+ part.data.length + "\",\"ts\":\"" + ts + "\",\"path\":" + q(path) + "}}");
		}
		if (!r.path.equals("/rest.php"))
			return null;
		Map<String, String> p = new LinkedHashMap<String, String>();
		for (String name : r.params.keySet())
			p.put(name, r.param(name));
		String secret = secrets.get(p.get("nsp_sid"));
		if (secret == null || !signature(secret, p).equals(p.get("nsp_key")))
			return HttpResponse.text(403, "bad session or signature");
		String svc = p.get("nsp_svc");
		List<String> ok = new ArrayList<String>();
		List<String> failed = new ArrayList<String>();
		if ("nsp.vfs.lsdir".equals(svc)) {
			StringBuilder json = new StringBuilder();
			for (File f : list(folder(p.get("path"))))
				json.append(json.length() > 0 ? "," : "").append(entry(f));
			return HttpResponse.json("{\"childList\":[" + json + "]}");
		} else if ("nsp.vfs.mkfile".equals(svc)) {
			File dir = folder(p.get("path"));
			for (Map<String, String> item : objects(p.get("files"))) {
				String name = item.get("name");
				File f = new File(dir, name == null ? "" : name);
				boolean done = false;
				if (name != null && !name.contains("/") && name.trim().length() > 0 && !f.exists()) {
					if ("Directory".equals(item.get("type"))) {
						done = f.mkdir();
					} else if ("File".equals(item.get("type")) && uploads.containsKey(item.get("url"))
							&& sign(item.get("url") + item.get("ts")).equals(item.get("sig"))) {
						write(f, uploads.remove(item.get("url")));
						done = true;
					}
				}
				// The app takes a created item's "name" as its fileId, which on this disk is its path.
				String made = done ? p.get("path") + "/" + name : String.valueOf(name);
				(done ? ok : failed).add("{\"name\":" + q(made) + ",\"type\":" + q(String.valueOf(item.get("type"))) + "}");
			}
		} else if ("nsp.vfs.rmfile".equals(svc)) {
			for (String path : strings(p.get("files"))) {
				File f = netdisk(path);
				boolean done = f.exists() && !isSystem(f) && !f.equals(root.getCanonicalFile()) && delete(f);
				(done ? ok : failed).add(q(path));
			}
		} else if ("nsp.vfs.movefile".equals(svc)) {
			for (String path : strings(p.get("files"))) {
				File f = netdisk(path);
				boolean done = !isSystem(f) && move(f, netdisk(p.get("path")));
				(done ? ok : failed).add(q(path));
			}
		} else {
			return HttpResponse.text(400, "no such service: " + svc);
		}
		return HttpResponse.json("{\"successList\":" + ok + ",\"failList\":" + failed + "}");
	}

	/** The local file of a "/Netdisk/..." path; other paths are not on this disk. */
	private File netdisk(String path) throws Exception {
		if (path == null || !(path.equals("/Netdisk") || path.startsWith("/Netdisk/")))
			throw new Exception("not a disk path: " + path);
		return file(path.substring("/Netdisk".length()));
	}

	private File folder(String path) throws Exception {
		File dir = netdisk(path);
		if (!dir.isDirectory())
			throw new Exception("no such folder: " + path);
		return dir;
	}

	private boolean isSystem(File f) throws Exception {
		return f.getCanonicalFile().equals(new File(root, SYSTEM).getCanonicalFile());
	}

	private String entry(File f) throws Exception {
		String json = "{\"name\":" + q(f.getName()) + ",\"type\":\"" + (f.isDirectory() ? "Directory" : "File") + "\",\"modifyTime\":\""
				+ mtime(f) + "\"";
		if (isSystem(f))
			json += ",\"dbank_systemType\":\"1\"";
		if (f.isFile()) {
			String id = id(f, "h");
			json += ",\"size\":\"" + f.length() + "\",\"url\":\"http://upload.dbank.com/download?id=" + id + "&sig=" + sign(id) + "\"";
		}
		return json + "}";
	}

	private String sign(String s) throws Exception {
		return md5(serverKey + s);
	}

	/** nsp_key as the app makes it: md5 of the secret and every other parameter, sorted by name. */
	static String signature(String secret, Map<String, String> params) throws Exception {
		String[] names = params.keySet().toArray(new String[0]);
		Arrays.sort(names);
		StringBuilder s = new StringBuilder(secret);
		for (String name : names)
			if (!name.equals("nsp_key"))
				s.append(name).append(params.get(name));
		return md5(s.toString());
	}

	/** Hex md5 without leading zeros, as the app writes it. */
	static String md5(String s) throws Exception {
		return new BigInteger(1, MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"))).toString(16);
	}
}
