// Part of the stand-in disk server in stubs/ (see DiskStandIn): not any real service.
package standin;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * 115网盘 as Cloud115Api, Cloud115UploadTask and Pan115ResponseParser use it: folders are "cid"s,
 * files "fid"s ("0" is the root), a file's pick code "pc" is "pc" + its id.
 */
public class Pan115Disk extends Disk {
	static final String UPLOAD_URL = "http://uplb.115.com/3.0/upload.php";
	private final Set<String> sessions = new HashSet<String>();

	public Pan115Disk(File root) {
		super(root);
	}

	@Override
	public HttpResponse handle(HttpRequest r) throws Exception {
		if (r.host.equals("passport.115.com") && r.param("ac").equals("ajax")) {
			if (!logsIn(r.param("login[ssoln]"), null) || r.param("login[ssopw]").length() == 0)
				return HttpResponse.json("{\"state\":false,\"error\":\"账号或密码错误\"}");
			String session = token();
			sessions.add(session);
			return HttpResponse.json("{\"state\":true}").cookie("UID", session);
		}
		if (r.host.equals("uplb.115.com"))
			return upload(r);
		if (r.host.equals("115.com") && r.path.startsWith("/dl/")) {
			return serve(linked(r.path.substring(4)));
		}
		if (!sessions.contains(r.cookie("UID")))
			return HttpResponse.json("{\"state\":false,\"error\":\"请先登录\"}");
		if (r.host.equals("115.com") && r.param("ct").equals("upload"))
			return HttpResponse.text(200, r.param("callback") + "({\"state\":true,\"url\":" + q(UPLOAD_URL) + "})");
		if (r.host.equals("115.com") && r.param("ct").equals("pickcode")) {
			File f = byId(r.param("pickcode").replaceFirst("^pc", ""));
			if (f == null || !f.isFile())
				return HttpResponse.text(404, "no such file");
			return HttpResponse.text(200, "<div><a href=\"http://115.com/dl/" + link(f) + "\" target=\"_blank\">下载</a></div>");
		}
		if (r.path.equals("/files")) {
			File[] files = list(folder(r.param("cid")));
			int offset = Integer.parseInt(r.param("offset")), limit = Integer.parseInt(r.param("limit"));
			StringBuilder json = new StringBuilder();
			for (int i = offset; i < files.length && i < offset + limit; i++)
				json.append(json.length() > 0 ? "," : "").append(entry(files[i]));
			return HttpResponse.json("{\"state\":true,\"count\":" + files.length + ",\"data\":[" + json + "]}");
		}
		if (r.path.equals("/files/add")) {
			File dir = new File(folder(r.param("pid")), r.param("cname"));
			if (r.param("cname").trim().length() == 0 || dir.exists() || !dir.mkdir())
				return HttpResponse.json("{\"state\":false,\"error\":\"该目录名称已存在\"}");
			return HttpResponse.json("{\"state\":true,\"error\":\"\",\"cid\":" + q(id(dir, "")) + ",\"cname\":" + q(dir.getName()) + "}");
		}
		if (r.path.equals("/rb/delete")) {
			boolean ok = true;
			for (String name : r.params.keySet()) {
				if (name.startsWith("fid[")) {
					File f = byId(r.param(name));
					ok &= f != null && delete(f);
				}
			}
			return HttpResponse.json("{\"state\":" + ok + ",\"error\":\"" + (ok ? "" : "删除失败") + "\"}");
		}
		if (r.path.equals("/files/edit")) {
			File f = byId(r.param("fid"));
			String name = r.param("file_name");
			if (f == null || name.length() == 0 || !move(f, new File(f.getParentFile(), name)))
				return HttpResponse.json("{\"state\":false,\"error\":\"重命名失败\"}");
			return HttpResponse.json("{\"state\":true,\"error\":\"\",\"file_name\":" + q(name) + "}");
		}
		return null;
	}

	private HttpResponse upload(HttpRequest r) throws Exception {
		Map<String, HttpRequest.Part> parts = r.multipart();
		HttpRequest.Part file = parts.get("Filedata");
		String target = parts.get("target").text();
		if (file == null || !target.startsWith("U_1_"))
			return HttpResponse.json("{\"state\":false}");
		File f = new File(folder(target.substring(4)), new File(file.filename).getName());
		write(f, file.data);
		return HttpResponse.json("{\"state\":true,\"data\":{\"file_name\":" + q(f.getName()) + ",\"file_size\":" + f.length() + "}}");
	}

	private File folder(String cid) throws Exception {
		File dir = cid.equals("0") ? root : byId(cid);
		if (dir == null || !dir.isDirectory())
			throw new Exception("no such folder: " + cid);
		return dir;
	}

	private String entry(File f) throws Exception {
		String id = id(f, "");
		String common = "\"t\":\"" + new SimpleDateFormat("yyyy-MM-dd HH:mm").format(f.lastModified()) + "\",\"n\":" + q(f.getName())
				+ ",\"pc\":\"pc" + id + "\"";
		if (f.isDirectory())
			return "{\"cid\":\"" + id + "\"," + common + "}";
		return "{\"fid\":\"" + id + "\",\"s\":\"" + f.length() + "\"," + common + "}";
	}
}
