// Part of the stand-in disk server in stubs/ (see DiskStandIn): not any real service.
package standin;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

/** 金山快盘 as KuaipanApiImpl and JinShanParser use it: ids are handed out per file, "0" is the root. */
public class KuaipanDisk extends Disk {
	private final Set<String> sessions = new HashSet<String>();

	public KuaipanDisk(File root) {
		super(root);
	}

	@Override
	public HttpResponse handle(HttpRequest r) throws Exception {
		if (r.path.equals("/user/login")) {
			if (!logsIn(r.param("username"), r.param("userpwd")))
				return HttpResponse.json("{\"state\":\"fail\"}");
			return HttpResponse.json("{\"state\":\"ok\"}").cookie("kpsid", token());
		}
		if (r.path.equals("/wap/home")) {
			if (r.cookie("kpsid").length() == 0)
				return HttpResponse.text(200, "login first");
			String session = token();
			sessions.add(session);
			return HttpResponse.text(200, "home").cookie("_et", session);
		}
		if (!sessions.contains(r.cookie("_et")))
			return HttpResponse.text(403, "not logged in");
		if (r.path.equals("/wap/file/list")) {
			StringBuilder json = new StringBuilder();
			for (File f : list(folder(r.param("fileId"))))
				json.append(json.length() > 0 ? "," : "").append(entry(f));
			return HttpResponse.json("{\"xLive\":{\"file\":[" + json + "]}}");
		}
		if (r.path.equals("/wap/file/mkdir")) {
			File dir = new File(folder(r.param("parentId")), r.param("name"));
			if (dir.exists())
				return HttpResponse.json("{\"xLive_attr\":{\"result\":\"targetExist\"}}");
			dir.mkdir();
			return HttpResponse.json("{\"xLive_attr\":{\"result\":\"ok\"},\"xLive\":{\"fileId\":" + q(id(dir, "k")) + "}}");
		}
		if (r.path.equals("/wap/file/delete")) {
			StringBuilder json = new StringBuilder();
			for (String id : r.params("fileId")) {
				File f = byId(id);
				json.append(json.length() > 0 ? "," : "").append("{\"fileId\":" + q(id) + ",\"result\":\""
						+ (f != null && delete(f) ? "ok" : "fail") + "\"}");
			}
			return HttpResponse.json("[" + json + "]");
		}
		if (r.path.equals("/wap/file/rename")) {
			File f = byId(r.param("fileId"));
			if (f == null || !f.exists())
				return HttpResponse.json("{\"result\":\"targetNotExist\"}");
			File to = new File(f.getParentFile(), r.param("name"));
			if (!move(f, to))
				return HttpResponse.json("{\"result\":\"targetExist\"}");
			return HttpResponse.json("{\"result\":\"ok\",\"newFile\":" + entry(to) + "}");
		}
		if (r.path.equals("/wap/file/download")) {
			File f = byId(r.param("fileId"));
			if (f == null || !f.isFile())
				return HttpResponse.text(404, "no such file");
			return HttpResponse.redirect("http://www.kuaipan.cn/wap/file/get?fileId=" + r.param("fileId"));
		}
		if (r.path.equals("/wap/file/get")) {
			return serve(byId(r.param("fileId")));
		}
		if (r.path.equals("/wap/file/upload")) {
			HttpRequest.Part part = r.multipart().get("Filedata");
			write(new File(folder(r.param("parentId")), part.filename), part.data);
			return HttpResponse.json("{\"result\":\"ok\"}");
		}
		return null;
	}

	private File folder(String id) throws Exception {
		File dir = id.equals("0") ? root : byId(id);
		if (dir == null)
			throw new Exception("no such folder: " + id);
		return dir;
	}

	private String entry(File f) throws Exception {
		return "{\"type\":\"" + (f.isDirectory() ? "folder" : "file") + "\",\"modTime\":\""
				+ new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(f.lastModified())) + "\",\"name\":" + q(f.getName())
				+ ",\"fileId\":" + q(id(f, "k")) + ",\"size\":\"" + (f.isDirectory() ? 0 : f.length()) + "\"}";
	}
}
