// Part of the stand-in disk server in stubs/ (see DiskStandIn): not any real service.
package standin;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import javax.imageio.ImageIO;

/**
 * 360云盘 as Cloud360Api, UploadTask, DownloadTask and Wp360ResponseParser use it: paths are the ids
 * (folders end with "/"). Login runs getToken, login (JSONP) and the disk's login page, whose
 * "token" cookie is the session. A user name starting with "captcha" must first fetch a captcha
 * image and send a code with the login.
 */
public class Yunpan360Disk extends Disk {
	private final Map<String, String> loginTokens = new HashMap<String, String>();
	private final Map<String, String> logins = new HashMap<String, String>();
	private final Map<String, String> qids = new HashMap<String, String>();
	private final Set<String> captchas = new HashSet<String>();
	private final Set<String> sessions = new HashSet<String>();
	private final Set<String> uploadTickets = new HashSet<String>();
	private final Map<String, Object[]> uploaded = new HashMap<String, Object[]>();

	public Yunpan360Disk(File root) {
		super(root);
	}

	@Override
	public HttpResponse handle(HttpRequest r) throws Exception {
		if (r.host.equals("login.360.cn"))
			return login(r);
		if (r.path.equals("/user/login")) {
			String user = logins.get(r.cookie("T"));
			if (user == null)
				return HttpResponse.text(200, "<html>请登录</html>");
			String session = token();
			sessions.add(session);
			return HttpResponse.redirect("http://c26.yunpan.360.cn/my/index/").cookie("token", session);
		}
		if (r.path.startsWith("/dl/")) {
			return serve(sessions.contains(r.cookie("token")) ? linked(r.path.substring(4)) : null);
		}
		if (r.path.equals("/webupload")) {
			Map<String, HttpRequest.Part> parts = r.multipart();
			HttpRequest.Part file = parts.get("file");
			if (!sessions.contains(parts.get("token").text()) || !uploadTickets.remove(parts.get("tk").text()) || file == null)
				return HttpResponse.json("{\"errno\":\"1\",\"errmsg\":\"上传失败\"}");
			String tk = token();
			uploaded.put(tk, new Object[] { new File(folder(parts.get("path").text()), new File(file.filename).getName()), file.data });
			return HttpResponse.json("{\"errno\":\"0\",\"errmsg\":\"\",\"data\":{\"tk\":\"" + tk + "\"}}");
		}
		if (!sessions.contains(r.cookie("token")))
			return error("请先登录");
		if (r.path.equals("/file/list")) {
			StringBuilder json = new StringBuilder();
			File[] files = list(folder(r.param("path")));
			int size = Integer.parseInt(r.param("page_size")), from = Integer.parseInt(r.param("page")) * size;
			for (int i = from; i < files.length && i < from + size; i++) {
				File f = files[i];
				json.append(json.length() > 0 ? "," : "").append("{\"path\":" + q(id(f)) + ",\"oriName\":" + q(f.getName()) + ",\"mtime\":\""
						+ new SimpleDateFormat("yyyy-MM-dd HH:mm").format(f.lastModified()) + "\","
						+ (f.isDirectory() ? "\"isDir\":1}" : "\"oriSize\":\"" + f.length() + "\"}"));
			}
			return HttpResponse.json("{\"errno\":\"0\",\"errmsg\":\"\",\"data\":[" + json + "]}");
		}
		if (r.path.equals("/file/mkdir/")) {
			File dir = file(r.param("path"));
			if (dir.exists() || dir.getName().trim().length() == 0 || !dir.mkdir())
				return error("文件夹已存在");
			return HttpResponse.json("{\"errno\":\"0\",\"errmsg\":\"\",\"data\":{\"path\":" + q(id(dir)) + "}}");
		}
		if (r.path.equals("/file/recycle/")) {
			boolean ok = true;
			for (String path : r.params("path[]"))
				ok &= file(path).exists() && !file(path).equals(root.getCanonicalFile()) && delete(file(path));
			return ok ? HttpResponse.json("{\"errno\":\"0\",\"errmsg\":\"\"}") : error("删除失败");
		}
		if (r.path.equals("/file/rename")) {
			File f = file(r.param("path"));
			String name = r.param("newpath").replace("/", "");
			if (!f.exists() || name.trim().length() == 0 || !move(f, new File(f.getParentFile(), name)))
				return error("重命名失败");
			return HttpResponse.json("{\"errno\":\"0\",\"errmsg\":\"\"}");
		}
		if (r.path.equals("/file/download/")) {
			File f = file(r.param("fname"));
			if (!f.isFile())
				return error("文件不存在");
			return HttpResponse.json("{\"errno\":\"0\",\"errmsg\":\"\",\"data\":{\"download_url\":\"http:\\/\\/c26.yunpan.360.cn\\/dl\\/" + link(f) + "\"}}");
		}
		if (r.path.equals("/upload/getuploadaddress/")) {
			String tk = token();
			uploadTickets.add(tk);
			return HttpResponse.json("{\"errno\":\"0\",\"errmsg\":\"\",\"data\":{\"up\":\"up43.yunpan.360.cn\",\"tk\":\"" + tk + "\"}}");
		}
		if (r.path.equals("/upload/addfile/")) {
			Object[] upload = uploaded.remove(r.param("tk"));
			if (upload == null)
				return error("上传失败");
			write((File) upload[0], (byte[]) upload[1]);
			return HttpResponse.json("{\"errno\":\"0\",\"errmsg\":\"\",\"data\":{\"path\":" + q(id((File) upload[0])) + "}}");
		}
		return null;
	}

	/** getToken, login (with a captcha when asked for) and the captcha image, on login.360.cn. */
	private HttpResponse login(HttpRequest r) throws Exception {
		String user = r.param("userName");
		if (r.param("m").equals("getToken")) {
			String token = token();
			loginTokens.put(token, user);
			return HttpResponse.text(200, "login.setSigCallback({\"errno\":0,\"errmsg\":\"\",\"token\":\"" + token + "\"})");
		}
		if (r.param("o").equals("captcha")) {
			BufferedImage image = new BufferedImage(60, 20, BufferedImage.TYPE_INT_RGB);
			Random random = new Random();
			for (int i = 0; i < 200; i++)
				image.setRGB(random.nextInt(60), random.nextInt(20), random.nextInt());
			ByteArrayOutputStream png = new ByteArrayOutputStream();
			ImageIO.write(image, "png", png);
			String id = token();
			captchas.add(id);
			return HttpResponse.bytes(png.toByteArray()).cookie("captsid", id);
		}
		if (!r.param("m").equals("login"))
			return null;
		String json;
		if (!logsIn(user, null) || !user.equals(loginTokens.remove(r.param("token"))) || r.param("password").length() == 0) {
			json = "{\"errno\":\"220\",\"errmsg\":\"登录失败，请重试\"}";
		} else if (user.startsWith("captcha") && (r.param("captCode").length() == 0 || !captchas.remove(r.cookie("captsid")))) {
			json = "{\"errno\":\"78000\",\"errmsg\":\"请输入验证码\",\"capturl\":\"http:\\/\\/login.360.cn\\/?o=captcha&m=show&r="
					+ System.currentTimeMillis() + "\"}";
		} else {
			if (!qids.containsKey(user))
				qids.put(user, "" + (100000 + qids.size()));
			String sid = token();
			logins.put(sid, user);
			return HttpResponse.text(200, r.param("callback") + "({\"errno\":\"0\",\"errmsg\":\"\",\"userinfo\":{\"qid\":\"" + qids.get(user)
					+ "\",\"userName\":" + q(user) + "}})").cookie("Q", token()).cookie("T", sid);
		}
		return HttpResponse.text(200, r.param("callback") + "(" + json + ")");
	}

	private static HttpResponse error(String message) {
		return HttpResponse.json("{\"errno\":\"1\",\"errmsg\":" + q(message) + "}");
	}

	/** A file's path as the app uses it for an id: folders end with "/". */
	private String id(File f) throws Exception {
		String p = path(f);
		return f.isDirectory() && !p.endsWith("/") ? p + "/" : p;
	}

	private File folder(String path) throws Exception {
		File dir = file(path);
		if (!dir.isDirectory())
			throw new Exception("no such folder: " + path);
		return dir;
	}
}
