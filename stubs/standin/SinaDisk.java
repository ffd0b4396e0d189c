// Part of the stand-in disk server in stubs/ (see DiskStandIn): not any real service.
package standin;

import java.io.File;
import java.net.URLDecoder;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** 新浪微盘 as WeiboDisk, WeiboUploadTask and SinaResponseParser use it: ids are paths, the web login's cookie opens it. */
public class SinaDisk extends Disk {
	private static final String LIST = "/api/weipan/2/metadata/basic/";
	/** Upload tokens handed out, with the file each stands for. */
	private final Map<String, File> uploads = new ConcurrentHashMap<String, File>();

	public SinaDisk(File root) {
		super(root);
	}

	@Override
	public HttpResponse handle(HttpRequest r) throws Exception {
		if (r.path.equals("/file/upload")) {
			File to = uploads.remove(r.param("token"));
			if (to == null)
				return HttpResponse.text(403, "no such upload");
			write(to, r.multipart().get("file").data);
			return HttpResponse.json(entry(to));
		}
		if (r.path.equals("/file/get")) {
			return serve(linked(r.param("token")));
		}
		// Any non-empty cREMloginname cookie counts as logged in here, because this stub checks no
		// session behind it, unlike a real web login, which checks the session behind its cookie.
		if (r.cookie("cREMloginname").length() == 0)
			return HttpResponse.text(403, "not logged in");
		if (r.path.startsWith(LIST)) {
			File dir = file(URLDecoder.decode(r.path.substring(LIST.length()), "UTF-8"));
			if (!dir.isDirectory())
				return HttpResponse.json("{\"error\":\"not a folder\"}");
			StringBuilder json = new StringBuilder();
			for (File f : list(dir))
				json.append(json.length() > 0 ? "," : "").append(entry(f));
			return HttpResponse.json("{\"path\":" + q(path(dir)) + ",\"is_dir\":true,\"contents\":[" + json + "]}");
		}
		if (r.path.equals("/api/weipan/2/fileops/create_folder")) {
			File dir = file(r.param("path"));
			if (dir.exists() || !dir.mkdir())
				return HttpResponse.json("{\"error\":\"folder exists\"}");
			return HttpResponse.json(entry(dir));
		}
		if (r.path.equals("/api/weipan/2/fileops/move")) {
			File to = file(r.param("to_path"));
			if (!move(file(r.param("from_path")), to))
				return HttpResponse.json("{\"error\":\"cannot move\"}");
			return HttpResponse.json(entry(to));
		}
		if (r.path.equals("/file/batch_delete_v2")) {
			boolean ok = true;
			for (String path : r.params("delFolders[]"))
				ok &= delete(file(path));
			return HttpResponse.json("{\"result\":" + ok + "}");
		}
		if (r.path.equals("/file/ajaxRequestUploadUrl")) {
			File to = file(r.param("path"));
			if (r.param("overwrite").equals("false") && to.exists())
				return HttpResponse.text(400, "file exists");
			String token = token();
			uploads.put(token, to);
			return HttpResponse.json(q("http://vdisk.weibo.com/file/upload?token=" + token).replace("/", "\\/"));
		}
		if (r.path.equals("/api/weipan/getMyDownload")) {
			File f = file(r.param("path"));
			if (!f.isFile())
				return HttpResponse.json("{\"error\":\"no such file\"}");
			return HttpResponse.json("{\"url\":" + q("http://vdisk.weibo.com/file/get?token=" + link(f)) + "}");
		}
		return null;
	}

	private String entry(File f) throws Exception {
		return "{\"path\":" + q(path(f)) + ",\"is_dir\":" + f.isDirectory() + ",\"bytes\":\"" + (f.isDirectory() ? 0 : f.length())
				+ "\",\"modified\":\"" + mtime(f) + "\"}";
	}
}
