// Part of the stand-in disk server in stubs/ (see DiskStandIn): not any real service.
package standin;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 酷盘 as KanboxDisk, KanboxUploadTask and KupanResponseParser use it: ids are paths, a file's gcid is
 * its handed-out id; the web login's cookie opens the /file/ page, whose user and session ids open
 * the upload and download hosts.
 */
public class KupanDisk extends Disk {
	/** Session ids handed out by the /file/ page, with their user ids. */
	private final Map<String, String> sessions = new ConcurrentHashMap<String, String>();

	public KupanDisk(File root) {
		super(root);
	}

	@Override
	public HttpResponse handle(HttpRequest r) throws Exception {
		if (r.host.startsWith("mercury-")) {
			if (!r.param("userid").equals(sessions.get(r.param("sessionid"))))
				return HttpResponse.text(403, "no such session");
			if (r.host.equals("mercury-dl.kanbox.com") && r.path.equals("/gcid2")) {
				return serve(byId(r.param("gcid")));
			}
			if (r.host.equals("mercury-up.kanbox.com") && r.path.equals("/")) {
				HttpRequest.Part part = r.multipart().get("file");
				if (part == null || !r.param("filesize").equals(part.data.length + ""))
					return HttpResponse.json("{\"succ\":\"0\"}");
				write(file(r.param("fileName")), part.data);
				return HttpResponse.json("{\"succ\":\"1\"}");
			}
			return null;
		}
		if (r.cookie("KBSID").length() == 0)
			return HttpResponse.text(403, "not logged in");
		if (r.path.equals("/file/")) {
			String uid = Math.abs(r.cookie("KBSID").hashCode()) + "", sid = token();
			sessions.put(sid, uid);
			return HttpResponse.text(200, "<html><head><script>\nvar kanbox = {};\nkanbox.uid='" + uid + "';\nkanbox.sid='" + sid
					+ "';\n</script></head><body></body></html>");
		}
		if (!r.path.equals("/interface/file/getdata.php"))
			return null;
		String act = r.param("act");
		boolean ok = false;
		if (act.equals("list")) {
			File dir = file(r.param("path"));
			if (!dir.isDirectory())
				return HttpResponse.json("{\"succ\":\"0\"}");
			StringBuilder json = new StringBuilder();
			for (File f : list(dir))
				json.append(json.length() > 0 ? "," : "").append("{\"name\":" + q(f.getName()) + ",\"type\":\""
						+ (f.isDirectory() ? "folder\"" : "file\",\"gcid\":" + q(id(f, "g"))) + ",\"size\":\""
						+ (f.isDirectory() ? 0 : f.length()) + "\",\"modifytime\":\"" + mtime(f) + "\"}");
			return HttpResponse.json("{\"succ\":\"1\",\"data\":{\"path\":" + q(path(dir)) + ",\"children\":[" + json + "]}}");
		} else if (act.equals("newFolder")) {
			File dir = new File(file(r.param("parentpath")), r.param("name"));
			ok = dir.getParentFile().isDirectory() && !dir.exists() && dir.mkdir();
		} else if (act.equals("del")) {
			ok = true;
			for (int i = 0; r.params.containsKey("path[" + i + "][path]"); i++)
				ok &= delete(file(r.param("path[" + i + "][path]")));
		} else if (act.equals("rename")) {
			File f = file(r.param("path[path]"));
			ok = move(f, new File(f.getParentFile(), r.param("newname")));
		} else {
			return null;
		}
		return HttpResponse.json("{\"succ\":\"" + (ok ? 1 : 0) + "\"}");
	}
}
