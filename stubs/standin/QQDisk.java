// Part of the stand-in disk server in stubs/ (see DiskStandIn): not any real service.
package standin;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 腾讯微云 as WeiyunDisk, FtnUploadTask and QQResponseParser use it: folders have keys without "-",
 * files ids with one; the disk folder is the main dir under the root, and the web login's cookie
 * opens it. The app's JSON carries unquoted placeholders, so fields are read by name.
 */
public class QQDisk extends Disk {
	private final String rootKey = token();
	private final String mainKey = token();
	/** Upload keys ("ukey:filekey") handed out, with their files. */
	private final Map<String, File> uploads = new ConcurrentHashMap<String, File>();

	public QQDisk(File root) {
		super(root);
	}

	@Override
	public HttpResponse handle(HttpRequest r) throws Exception {
		if (r.path.equals("/ftn_handler/")) {
			File to = uploads.remove(r.param("ukey") + ":" + r.param("filekey"));
			Map<String, HttpRequest.Part> parts = r.multipart();
			HttpRequest.Part file = parts.get("file");
			if (to == null || file == null || !parts.get("FileSize").text().equals(file.data.length + ""))
				return HttpResponse.text(200, "<script>ftn_post_end(1)</script>");
			write(to, file.data);
			return HttpResponse.text(200, "<script>ftn_post_end(0)</script>");
		}
		if (r.cookie("ptui_loginuin").length() == 0)
			return HttpResponse.text(403, "not logged in");
		String data = r.param("data");
		if (r.path.equals("/disk/index.html")) {
			return HttpResponse.text(200, "<html><head><script>\nvar g_user = {\"root_key\":\"" + rootKey + "\",\"main_dir_key\":\"" + mainKey
					+ "\"};\nvar g_disk_root_files_rsp_body = (function(){ return " + listing(root) + "; })();\n</script></head><body></body></html>");
		}
		if (r.path.equals("/list.fcg")) {
			File dir = folder(field(data, "dir_key"));
			if (dir == null)
				return HttpResponse.json("{\"rsp_header\":{\"ret\":1019}}");
			return HttpResponse.json("{\"rsp_header\":{\"ret\":0},\"rsp_body\":" + listing(dir) + "}");
		}
		if (r.path.equals("/wy_web_jsonp.fcg")) {
			String cmd = field(data, "cmd");
			String callback = r.param("callback");
			File dir = folder(field(data, "pdir_key"));
			if (!cmd.equals(r.param("cmd")))
				return jsonp(callback, 1000, "");
			if (dir == null)
				return jsonp(callback, 1019, "");
			if (cmd.equals("dir_create")) {
				File made = new File(dir, field(data, "dir_name"));
				if (made.exists() || !made.mkdir())
					return jsonp(callback, 1051, "");
				return jsonp(callback, 0, "\"dir_key\":" + q(id(made, "d")) + ",\"dir_mtime\":\"" + mtime(made) + "\"");
			}
			if (cmd.equals("dir_attr_mod")) {
				// The app renames files and folders alike through this command, keyed by "dir_key".
				File f = byId(field(data, "dir_key"));
				if (f == null || !move(f, new File(f.getParentFile(), field(data, "dir_name"))))
					return jsonp(callback, 1051, "");
				return jsonp(callback, 0, "\"pdir_mtime\":\"" + mtime(dir) + "\"");
			}
			if (cmd.equals("batch_file_delete") || cmd.equals("batch_folder_delete")) {
				boolean ok = true;
				Matcher items = Pattern.compile("\\{[^{}]*\\}").matcher(data.substring(data.indexOf("req_body")));
				while (items.find()) {
					String item = items.group();
					File f = byId(field(item, cmd.equals("batch_file_delete") ? "file_id" : "dir_key"));
					ok &= f != null && delete(f);
				}
				return ok ? jsonp(callback, 0, "\"pdir_mtime\":\"" + mtime(dir) + "\"") : jsonp(callback, 1020, "");
			}
			return null;
		}
		if (r.path.equals("/uploadv2.fcg")) {
			File dir = folder(field(data, "pdir_key"));
			File to = dir == null ? null : new File(dir, field(data, "file_name"));
			if (to == null || to.exists())
				return HttpResponse.json("{\"rsp_header\":{\"ret\":1051}}");
			String ukey = token(), fileKey = token();
			uploads.put(ukey + ":" + fileKey, to);
			return HttpResponse.json("{\"rsp_header\":{\"ret\":0},\"rsp_body\":{\"upload_csum\":\"" + ukey + "\",\"file_key\":\"" + fileKey + "\"}}");
		}
		if (r.path.equals("/wy_down.fcg")) {
			File f = byId(r.param("fid"));
			if (f == null || !f.isFile())
				return HttpResponse.text(404, "no such file");
			return HttpResponse.redirect("http://download.cgi.weiyun.com/wy_file?token=" + link(f));
		}
		if (r.path.equals("/wy_file")) {
			return serve(linked(r.param("token")));
		}
		return null;
	}

	private File folder(String key) {
		File dir = key.equals(mainKey) ? root : byId(key);
		return dir != null && dir.isDirectory() ? dir : null;
	}

	private String listing(File dir) throws Exception {
		StringBuilder dirs = new StringBuilder(), files = new StringBuilder();
		for (File f : list(dir)) {
			if (f.isDirectory())
				dirs.append(dirs.length() > 0 ? "," : "").append("{\"dir_key\":" + q(id(f, "d")) + ",\"dir_name\":" + q(f.getName())
						+ ",\"dir_mtime\":\"" + mtime(f) + "\"}");
			else
				files.append(files.length() > 0 ? "," : "").append("{\"file_id\":" + q(id(f, "f-")) + ",\"file_name\":" + q(f.getName())
						+ ",\"file_size\":\"" + f.length() + "\",\"file_mtime\":\"" + mtime(f) + "\"}");
		}
		return "{\"dir_list\":[" + dirs + "],\"file_list\":[" + files + "]}";
	}

	/** The string value of a field in the app's JSON, or "". */
	private static String field(String json, String name) {
		Matcher m = Pattern.compile("\"" + name + "\"\\s*:\\s*\"([^\"]*)\"").matcher(json);
		return m.find() ? m.group(1) : "";
	}

	private static HttpResponse jsonp(String callback, int ret, String body) {
		return HttpResponse.text(200, "try{" + callback + "({\"rsp_header\":{\"ret\":" + ret + "},\"rsp_body\":{" + body + "}})}catch(e){};");
	}
}
