// Part of the stand-in disk server in stubs/ (see DiskStandIn): not any real service.
package standin;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 百度云 as BaiduDiskApi, BaiduUploadTask and BaiduParser use it: paths as ids, fs_id for downloads,
 * the BDUSS cookie as the session and a bdstoken handed out with the home page.
 */
public class BaiduDisk extends Disk {
	/** BDUSS to the bdstoken of its last home page. */
	private final Map<String, String> sessions = new HashMap<String, String>();
	private final String serverKey = token();

	public BaiduDisk(File root) {
		super(root);
	}

	@Override
	public HttpResponse handle(HttpRequest r) throws Exception {
		if (r.path.equals("/passport/login")) {
			if (!logsIn(r.param("username"), r.param("password")))
				return HttpResponse.text(200, "<html><body>请输入账号和密码</body></html>");
			String bduss = token();
			sessions.put(bduss, "");
			return HttpResponse.redirect("http://pan.baidu.com/wap/welcome").cookie("BDUSS", bduss);
		}
		if (r.path.equals("/rest/2.0/pcs/file") && r.param("method").equals("download")) {
			return serve(HuaweiDisk.md5(serverKey + r.param("fs_id")).equals(r.param("sign")) ? byId(r.param("fs_id")) : null);
		}
		String bduss = r.path.startsWith("/rest/") ? r.param("BDUSS") : r.cookie("BDUSS");
		if (!sessions.containsKey(bduss))
			return HttpResponse.text(403, "not logged in");
		if (r.path.equals("/rest/2.0/pcs/file") && r.param("method").equals("upload")) {
			HttpRequest.Part part = r.multipart().get("file");
			File dir = folder(r.param("dir"));
			File f = new File(dir, r.param("filename"));
			for (int n = 1; f.exists(); n++)
				f = new File(dir, r.param("filename").replaceFirst("(\\.[^.]*)?$", "(" + n + ")$1"));
			write(f, part.data);
			return HttpResponse.json("{\"path\":" + q(path(f)) + ",\"size\":" + f.length() + ",\"mtime\":" + mtime(f) + ",\"md5\":\""
					+ String.format("%032x", new java.math.BigInteger(1, java.security.MessageDigest.getInstance("MD5").digest(part.data))) + "\",\"fs_id\":" + id(f, "") + "}");
		}
		if (r.path.equals("/wap/home")) {
			String bdstoken = token();
			sessions.put(bduss, bdstoken);
			String list = listing(folder(r.param("dir"))).replace("\\", "\\\\").replace("\"", "\\\"");
			return HttpResponse.text(200, "<html><head><title>百度云</title></head><body>\n<script>\nvar bdstoken=\"" + bdstoken
					+ "\";                    \nvar list=\"" + list + "\";\n</script>\n</body></html>");
		}
		if (r.path.equals("/api/list"))
			return HttpResponse.json("{\"errno\":0,\"list\":" + listing(folder(r.param("dir"))) + "}");
		if (r.path.equals("/wap/view")) {
			File f = byId(r.param("fsid"));
			if (f == null || !f.isFile())
				return HttpResponse.text(404, "no such file");
			return HttpResponse.text(200, "<html><body><h1>" + f.getName() + "</h1><div class=\"download-box\"><a href=\"https://c.pcs.baidu.com/rest/2.0/pcs/file?method=download&amp;fs_id="
					+ r.param("fsid") + "&amp;sign=" + HuaweiDisk.md5(serverKey + r.param("fsid")) + "\" id=\"fileDownload\">下载</a></div></body></html>");
		}
		if (!r.param("bdstoken").equals(sessions.get(bduss)) || sessions.get(bduss).length() == 0)
			return HttpResponse.json("{\"errno\":-6}");
		if (r.path.equals("/api/create")) {
			File dir = file(r.param("path"));
			if (dir.exists() || !dir.getParentFile().isDirectory() || !dir.mkdir())
				return HttpResponse.json("{\"errno\":-8}");
			return HttpResponse.json("{\"errno\":0,\"fs_id\":" + id(dir, "") + ",\"path\":" + q(path(dir)) + ",\"isdir\":1,\"mtime\":" + mtime(dir) + "}");
		}
		if (r.path.equals("/api/filemanager")) {
			boolean rename = r.param("opera").equals("rename");
			List<Map<String, String>> items = objects(r.param("filelist"));
			List<String> paths = rename ? null : strings(r.param("filelist"));
			StringBuilder info = new StringBuilder();
			boolean all = true;
			for (int i = 0; i < (rename ? items.size() : paths.size()); i++) {
				String path = rename ? items.get(i).get("path") : paths.get(i);
				File f = file(path);
				boolean done = f.exists() && !f.equals(root.getCanonicalFile())
						&& (rename ? move(f, new File(f.getParentFile(), items.get(i).get("newname"))) : delete(f));
				all &= done;
				info.append(info.length() > 0 ? "," : "").append("{\"path\":" + q(path) + ",\"errno\":" + (done ? 0 : -9) + "}");
			}
			return HttpResponse.json("{\"errno\":" + (all ? 0 : 12) + ",\"info\":[" + info + "]}");
		}
		return null;
	}

	private File folder(String path) throws Exception {
		File dir = file(path);
		if (!dir.isDirectory())
			throw new Exception("no such folder: " + path);
		return dir;
	}

	private String listing(File dir) throws Exception {
		StringBuilder json = new StringBuilder();
		for (File f : list(dir))
			json.append(json.length() > 0 ? "," : "").append("{\"fs_id\":" + id(f, "") + ",\"path\":" + q(path(f)) + ",\"server_filename\":"
					+ q(f.getName()) + ",\"isdir\":" + (f.isDirectory() ? 1 : 0) + ",\"size\":" + (f.isDirectory() ? 0 : f.length())
					+ ",\"server_mtime\":" + mtime(f) + "}");
		return "[" + json + "]";
	}
}
