// Part of the stand-in disk server in stubs/ (see DiskStandIn): not any real service.
package standin;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * 淘云盘 as TaoyunDisk, TaobaoUploadTask and TaobaoResponseParser use it: folder ids start with "46",
 * file ids with "16", "0" is the root; errorCode "60" is success.
 */
public class TaobaoDisk extends Disk {
	private final Set<String> tokens = new HashSet<String>();

	public TaobaoDisk(File root) {
		super(root);
	}

	@Override
	public HttpResponse handle(HttpRequest r) throws Exception {
		if (r.path.equals("/oauth/access_token")) {
			if (!r.param("grant_type").equals("password") || !logsIn(r.param("username"), r.param("password")))
				return HttpResponse.json("{\"error\":\"invalid_grant\"}");
			String token = token();
			tokens.add(token);
			return HttpResponse.json("{\"access_token\":\"" + token + "\",\"token_type\":\"bearer\"}");
		}
		if (r.host.equals("yunpan.taobao.com") && r.path.equals("/downloadService.do")) {
			return serve(linked(r.param("token")));
		}
		if (r.path.equals("/api/upload/file")) {
			Map<String, HttpRequest.Part> parts = r.multipart();
			HttpRequest.Part file = parts.get("file");
			if (!tokens.contains(parts.get("access_token").text()) || file == null)
				return HttpResponse.json("{\"resultCode\":\"401\"}");
			write(new File(folder(parts.get("dirId").text()), new File(file.filename).getName()), file.data);
			return HttpResponse.json("{\"resultCode\":\"60\"}");
		}
		if (!tokens.contains(r.param("access_token")))
			return HttpResponse.json("{\"errorCode\":\"401\",\"errorMsg\":\"invalid access_token\"}");
		if (r.path.equals("/api/folder/list")) {
			StringBuilder dirs = new StringBuilder(), files = new StringBuilder();
			for (File f : list(folder(r.param("dirId")))) {
				String common = "\"id\":\"" + tid(f) + "\",\"modifyTime\":\"" + new SimpleDateFormat("yyyy-MM-dd HH:mm").format(f.lastModified()) + "\"";
				if (f.isDirectory()) {
					dirs.append(dirs.length() > 0 ? "," : "").append("{" + common + ",\"name\":" + q(f.getName()) + "}");
				} else {
					String name = f.getName();
					int dot = name.lastIndexOf('.');
					files.append(files.length() > 0 ? "," : "").append("{" + common + ",\"fileName\":" + q(dot < 0 ? name : name.substring(0, dot))
							+ ",\"extension\":" + q(dot < 0 ? "" : name.substring(dot + 1)) + ",\"size\":\"" + f.length() + "\"}");
				}
			}
			return HttpResponse.json("{\"dirs\":[" + dirs + "],\"files\":[" + files + "]}");
		}
		if (r.path.equals("/api/folder/mkdir")) {
			File dir = new File(folder(r.param("pid")), r.param("name"));
			if (dir.exists())
				return HttpResponse.json("{\"errorCode\":\"20114\"}");
			if (r.param("name").trim().length() == 0 || !dir.mkdir())
				return HttpResponse.json("{\"errorCode\":\"20100\"}");
			return HttpResponse.json("{\"errorCode\":\"60\",\"id\":\"" + tid(dir) + "\",\"name\":" + q(dir.getName()) + "}");
		}
		if (r.path.equals("/api/fileops/remove")) {
			boolean ok = true;
			for (String id : (r.param("dirIds") + "," + r.param("fileIds")).split(",")) {
				if (id.length() > 0) {
					File f = byId(id);
					ok &= f != null && delete(f);
				}
			}
			return HttpResponse.json(ok ? "{}" : "{\"errorCode\":\"20111\"}");
		}
		if (r.path.equals("/api/file/rename") || r.path.equals("/api/folder/rename")) {
			File f = byId(r.param("id"));
			if (f == null || !f.exists())
				return HttpResponse.json("{\"errorCode\":\"20111\"}");
			String name = r.param("newName") + (r.param("extension").length() > 0 ? "." + r.param("extension") : "");
			File to = new File(f.getParentFile(), name);
			if (name.trim().length() == 0 || !move(f, to))
				return HttpResponse.json("{\"errorCode\":\"20114\"}");
			return HttpResponse.json("{\"errorCode\":\"60\",\"id\":\"" + tid(to) + "\",\"name\":" + q(name) + ",\"modifyTime\":\""
					+ new SimpleDateFormat("yyyy-MM-dd HH:mm").format(to.lastModified()) + "\"}");
		}
		if (r.path.equals("/api/download/batchDownloadToken")) {
			File f = byId(r.param("files"));
			if (f == null || !f.isFile())
				return HttpResponse.json("{\"errorCode\":\"20111\"}");
			return HttpResponse.json("{\"value\":\"" + link(f) + "\"}");
		}
		return null;
	}

	private String tid(File f) throws Exception {
		return id(f, f.isDirectory() ? "46" : "16");
	}

	private File folder(String id) throws Exception {
		File dir = id.equals("0") ? root : byId(id);
		if (dir == null || !dir.isDirectory())
			throw new Exception("no such folder: " + id);
		return dir;
	}
}
