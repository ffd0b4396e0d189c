/*
 * Wraps the KuaipanApi operations for a cloud disk that addresses files by path, with "0" (and
 * null on upload) mapped to the root "/". Login is a chain: login stores the user name, password
 * and captcha code, then requestToken asks for a token. submitLogin later sends the password's MD5
 * with the token read from the Wp360ApiToken preference. File operations send the saved
 * Wp360ApiCookies cookie and a fixed Referer, and report to the inherited listener by task code.
 * Uploads run in UploadTask after prepareUpload asks for an address, and commit completes them
 * with the token it is given.
 */
package com.selledor.commondisk.c.cloud;

import com.selledor.commondisk.net.CookieHolder;
import com.selledor.commondisk.net.HttpHelper;
import com.selledor.commondisk.net.TransferListener;
import com.selledor.commondisk.util.HashUtils;
import com.selledor.commondisk.util.PrefsUtil;

import java.io.File;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 360Yun API封装
 */
public class Cloud360Api extends KuaipanApi {

	public static String token = "";

	private String userName = "";
	private String password = "";
	/**
	 * These hold what login received until submitLogin reads them.
	 */
	private String captchaCode = "";

	public void submitLogin() {

		String pwdmd5 = HashUtils.md5(this.password);
		// Only the user name is URL-encoded. The token and captcha code are inserted as stored,
		// and the password is sent as its MD5 with pwdmethod=1.
		String url = "http://login.360.cn/?o=sso&m=login&requestScema=http&from=pcw_cloud&rtype=data&func=QHPass.loginUtils.loginCallback&userName="
				+ URLEncoder.encode(this.userName) + "&pwdmethod=1&isKeepAlive=0&token=" + PrefsUtil.getPref("Wp360ApiToken") + "&captFlag=1&captId=i360&captCode="
				+ this.captchaCode + "&lm=0&validatelm=0&password=" + pwdmd5 + "&r=" + System.currentTimeMillis() + "&callback=QiUserJsonP1393058043384";
		Map map = new HashMap();
		// This uses the in-memory CookieHolder cookie, unlike the file operations, which read the
		// saved preference.
		map.put("Cookie", CookieHolder.cookie);
		HttpHelper.request(0, url, listener, map);
	}

	@Override
	public void uploadFile(File file, TransferListener transfer, String... parentId) {

		super.uploadFile(file, transfer, parentId);
		// Null and "0" both become the root path "/". Any other value is used as a path.
		String dir = parentId[0] == null || parentId[0].equals("0") ? "/" : parentId[0];
		new UploadTask(this, file, dir, transfer).execute(new String[0]);
	}

	@Override
	public void prepareUpload(File file, String... parentId) {

		super.prepareUpload(file, parentId);
		Map map = new HashMap();
		map.put("Cookie", PrefsUtil.getPref("Wp360ApiCookies"));
		map.put("Content-Type", "application/x-www-form-urlencoded");
		map.put("Referer", "http://c26.yunpan.360.cn/my/index/");
		// The upload address comes back to the listener under code 8.
		HttpHelper.request(8, "http://c26.yunpan.360.cn/upload/getuploadaddress/", "ajax=1", listener, map);
	}

	public void requestToken(String userName) {

		String url = "http://login.360.cn/?o=sso&m=getToken&requestScema=http&func=&userName=" + URLEncoder.encode(userName) + "&rand=" + System.currentTimeMillis()
				+ "&callback=";
		// No headers are sent, because the map is null.
		HttpHelper.request(0, url, listener, null);
	}

	@Override
	public void listFiles(String parentId, int page) {

		// The page argument is ignored. One request always asks for page 0 with up to 300 entries,
		// sorted by file name ascending.
		parentId = parentId.equals("0") ? "/" : parentId;
		Map map = new HashMap();
		map.put("Content-Type", "application/x-www-form-urlencoded");
		map.put("Cookie", PrefsUtil.getPref("Wp360ApiCookies"));
		map.put("Referer", "http://c26.yunpan.360.cn/my/index/");
		HttpHelper
				.request(1, "http://c26.yunpan.360.cn/file/list",
						"type=2&t=" + System.currentTimeMillis() + "&order=asc&field=file_name&path=" + URLEncoder.encode(parentId) + "&page=0&page_size=300&ajax=1",
						listener, map);
	}

	@Override
	public void createDirectory(String parentId, String name) {

		parentId = parentId.equals("0") ? "/" : parentId;
		String path = parentId;
		// Parent and name are joined with exactly one slash: parent "/docs" and name "a" give
		// "/docs/a", and root "0" gives "/a".
		if (!path.endsWith("/")) {
			path += "/";
		}
		String data = "path=" + URLEncoder.encode(path + name) + "&ajax=1";
		Map map = new HashMap();
		map.put("Content-Type", "application/x-www-form-urlencoded");
		map.put("Cookie", PrefsUtil.getPref("Wp360ApiCookies"));
		map.put("Referer", "http://c26.yunpan.360.cn/my/index/");
		HttpHelper.request(2, "http://c26.yunpan.360.cn/file/mkdir/", data, listener, map);
	}

	@Override
	public void login(String userName, String password, String... check) {

		// An empty captcha code resets the shared cookie. A non-empty one keeps the current
		// cookie.
		if (check[0].equals("")) {
			CookieHolder.cookie = "";
		}
		this.userName = userName;
		this.password = password;
		// check must have at least one non-null element, because equals is called on check[0].
		this.captchaCode = check[0];
		requestToken(userName);
	}

	@Override
	public void deleteFiles(String parentId, List fileIds) {

		Map map = new HashMap();
		map.put("Content-Type", "application/x-www-form-urlencoded");
		map.put("Cookie", PrefsUtil.getPref("Wp360ApiCookies"));
		map.put("Referer", "http://c26.yunpan.360.cn/my/index/");
		String strFid = "";
		for (int j = 0; j < fileIds.size(); j++) {
			// Each path becomes a repeated path[] field with encoded brackets. For example, /a
			// gives &path%5B%5D=%2Fa. The list must hold Strings.
			strFid += "&path%5B%5D=" + URLEncoder.encode((String) fileIds.get(j));
		}
		// parentId is not sent. Only the listed paths go to the recycle endpoint.
		HttpHelper.request(3, "http://c26.yunpan.360.cn/file/recycle/", "t=" + System.currentTimeMillis() + strFid, listener, map);
	}

	@Override
	public void getDownloadLink(String path, String... fileIds) {

		Map map = new HashMap();
		map.put("Cookie", PrefsUtil.getPref("Wp360ApiCookies"));
		map.put("Referer", "http://c26.yunpan.360.cn/my/index/");
		// The file is named by the path argument, and the fileIds varargs are not read.
		HttpHelper.request(5, "http://c26.yunpan.360.cn/file/download/", "fname=" + URLEncoder.encode(path) + "&ajax=1", listener, map);
	}

	@Override
	public void commit(String... params) {

		super.commit(params);
		Map map = new HashMap();
		map.put("Cookie", PrefsUtil.getPref("Wp360ApiCookies"));
		map.put("Content-Type", "application/x-www-form-urlencoded");
		map.put("Referer", "http://c26.yunpan.360.cn/my/index/");
		// params[0] must hold the upload token. It is URL-encoded and sent as tk.
		String tk = URLEncoder.encode(params[0]);
		HttpHelper.request(9, "http://c26.yunpan.360.cn/upload/addfile/", "tk=" + tk + "&ajax=1", listener, map);
	}

	public void loadLoginPage() {

		Map map = new HashMap();
		map.put("Content-Type", "application/x-www-form-urlencoded");
		map.put("Cookie", CookieHolder.cookie);
		HttpHelper.request(0, "http://c26.yunpan.360.cn/user/login", listener, map);
	}

	public void fetchCaptcha(String captchaUrl) {

		// DownloadTask is started with the captcha URL as its only argument.
		new DownloadTask(this).execute(new String[] { captchaUrl });
	}

	@Override
	public void rename(String fileId, String newName) {

		Map map = new HashMap();
		map.put("Content-Type", "application/x-www-form-urlencoded");
		map.put("Cookie", PrefsUtil.getPref("Wp360ApiCookies"));
		map.put("Referer", "http://c26.yunpan.360.cn/my/index/");
		// A trailing slash marks a directory, so the new name gets one too: renaming "/a/" to "b"
		// sends newpath "b/".
		if (fileId.endsWith("/")) {
			newName += "/";
		}
		HttpHelper.request(4, "http://c26.yunpan.360.cn/file/rename", "path=" + URLEncoder.encode(fileId) + "&newpath=" + URLEncoder.encode(newName)
				+ "&ajax=1", listener, map);
	}
}
