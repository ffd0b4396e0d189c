/*
 * Drives a Huawei dbank account. Every file operation posts to one REST endpoint with the service
 * named in nsp_svc, a millisecond timestamp and the session id, all signed by signParams with the
 * session secret. The session id and secret are read from the HuaweiApiCookies string only inside
 * listFiles, so a listing must run after login before create, delete, rename or commit can send
 * them. Login sends a digest of the password mixed with a nonce rather than the password itself.
 * Replies reach the inherited listener under the same request codes the Baidu client uses.
 */
package com.selledor.commondisk.c.cloud;

import com.selledor.commondisk.net.CookieHolder;
import com.selledor.commondisk.net.HttpHelper;
import com.selledor.commondisk.net.TransferListener;
import com.selledor.commondisk.util.HashUtils;
import com.selledor.commondisk.util.PrefsUtil;

import java.io.File;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class HuaweiDiskApi extends KuaipanApi {

	/**
	 * Static and set by listFiles, which stores the id "0" as /Netdisk.
	 */
	public static String currentPath = "";
	/**
	 * MD5 of the file being uploaded, computed in uploadFile before the upload task starts.
	 */
	public static String fileHash = "";
	public String sessionId = "";
	public String secret = "";

	/**
	 * Sorts the keys so the result does not depend on HashMap order, then builds the URL-encoded
	 * form body and a signature over the raw values. Example: {b=2, a=x y} gives preS "ax yb2" and
	 * the body "a=x+y&b=2&nsp_key=" plus md5(secret + preS). A null map gives an empty string.
	 */
	public String signParams(Map params) {
		String s = "";
		if (params != null) {
			String[] keys = new String[params.keySet().size()];
			int n = 0;
			for (Object k : params.keySet())
				keys[n++] = (String) k;
			Arrays.sort(keys);
			String preS = "";
			for (int i = 0; i < keys.length; i++) {
				preS += keys[i] + (String) params.get(keys[i]);
				s += keys[i] + "=" + URLEncoder.encode((String) params.get(keys[i])) + "&";
			}
			// The secret enters only the hash and never the body, so changing any parameter or the
			// secret gives a different nsp_key.
			String nspKey = HashUtils.md5(secret + preS);
			s = s + "nsp_key=" + nspKey;
		}
		return s;
	}

	@Override
	public void uploadFile(File f, TransferListener listener, String... args) {
		super.uploadFile(f, listener, args);
		// The whole file is hashed on the calling thread before the task starts.
		fileHash = HashUtils.md5File(f.getAbsolutePath());
		RootUploadTask upTask = new RootUploadTask(this, f, listener);
		upTask.execute(new String[0]);
	}

	@Override
	public void prepareUpload(File f, String... args) {
		super.prepareUpload(f, args);
		listener.onTaskResult(8, "", "");
	}

	public void loginWithKey(String key) {
		String url = "http://login.dbank.com/loginauth.php?k=" + key
				+ "&rememberme=false&ru=";
		// A GET with no headers, reported under the login code 0.
		HttpHelper.request(0, url, listener, null);
	}

	@Override
	public void listFiles(String path, int offset) {
		// Read the session id and secret from the saved cookies
		if (sessionId.length() < 1) {
			String realCookie = PrefsUtil.getPref("HuaweiApiCookies");
			// Entries are compared without trimming, so a name that follows "; " with a space is
			// not matched.
			String[] cookies = realCookie.split(";");
			for (int i = 0; i < cookies.length; i++) {
				if (cookies[i].startsWith("session="))
					this.sessionId = cookies[i].replace("session=", "");
				if (cookies[i].startsWith("secret="))
					this.secret = cookies[i].replace("secret=", "");
			}
		}
		String url = "http://api.dbank.com/rest.php";
		currentPath = path.equals("0") ? "/Netdisk" : path;
		Map<String, String> requestHeaders = new HashMap<String, String>();
		requestHeaders
				.put("Content-Type", "application/x-www-form-urlencoded");
		requestHeaders.put("Cookie", PrefsUtil.getPref("HuaweiApiCookies"));
		String timeStampStr = System.currentTimeMillis() + "";
		Map<String, String> params = new HashMap<String, String>();
		params.put(
				"fields",
				"[\"name\",\"size\",\"type\", \"dirCount\", \"fileCount\", \"dbank_systemType\", \"dbank_isShared\", \"modifyTime\",\"dbank_status\" , \"dbank_srcpath\", \"dbank_srcname\",\"accessTime\",\"url\"]");
		params.put("path", currentPath + "");
		params.put("type", "0");
		params.put("recursive", "1");
		params.put("options", "{\"version\":\"\"}");
		params.put("nsp_svc", "nsp.vfs.lsdir");
		// nsp_ts and nsp_sid are signed together with the rest, so they must be set before
		// signParams is called.
		params.put("nsp_ts", timeStampStr);
		params.put("nsp_sid", this.sessionId);
		String postBody = signParams(params);
		HttpHelper.request(1, url, postBody, listener,
				requestHeaders);

	}

	@Override
	public void createDirectory(String pId, String name) {

		Map<String, String> requestHeaders = new HashMap<String, String>();
		requestHeaders
				.put("Content-Type", "application/x-www-form-urlencoded");
		requestHeaders.put("Cookie", PrefsUtil.getPref("HuaweiApiCookies"));
		String url = "http://api.dbank.com/rest.php";
		String path = pId.equals("0") ? "/Netdisk" : pId;
		String timeStampStr = System.currentTimeMillis() + "";

		Map<String, String> params = new HashMap<String, String>();
		// A mkfile with type Directory creates the folder under path, which is /Netdisk for the id
		// "0".
		String files = "[{\"name\":\"" + name + "\",\"type\":\"Directory\"}]";
		params.put("files", files);
		params.put("path", path + "");
		params.put("nsp_fmt", "JS");
		params.put("nsp_cb", "");
		params.put("options", "{\"version\":\"\"}");
		params.put("nsp_svc", "nsp.vfs.mkfile");
		params.put("nsp_ts", timeStampStr);
		params.put("nsp_sid", this.sessionId);
		String postBody = signParams(params);
		HttpHelper.request(2, url, postBody, listener,
				requestHeaders);

	}

	@Override
	public void login(String name, String passwd, String... extra) {
		// Clears the shared cookie and this instance's session, so the next listFiles reads fresh
		// values from the saved cookies.
		CookieHolder.cookie = "";
		this.sessionId = "";
		this.secret = "";
		currentPath = "";
		Map<String, String> requestHeaders = new HashMap<String, String>();
		requestHeaders
				.put("Content-Type", "application/x-www-form-urlencoded");
		// A fresh nonce for each login, so that a captured response can't be sent again.
		long now = System.currentTimeMillis();
		// Locale.US keeps "." as the decimal point. Example: now = 5123 gives 00000005, then
		// 123000 as 1e078, then a random value such as 0.50000000.
		String nonce = String.format(Locale.US, "%08x%05x%.8f", now / 1000, now % 1000 * 1000, new SecureRandom().nextDouble());
		String nsp_username = name;
		String ncp_uc = "YOUR_CLIENT_ID";
		String nsp_password = passwd;
		String a_ids = "";
		int m = 1;
		// Only the digest npp_pwd and the nonce are sent; the password itself never appears in the
		// body.
		String pass = HashUtils.md5(nsp_username + ":NSP Passport:"
				+ nsp_password);
		String npp_pwd = HashUtils.md5(pass + ":" + nonce);
		String url = "http://login.dbank.com/loginauth.php?nsp_app=YOUR_APP_ID";
		String loginBody = "response=" + npp_pwd + "&nonce=" + nonce + "&m="
				+ m + "&cid=" + ncp_uc + "&a_ids=" + a_ids + "&nsp_user="
				+ URLEncoder.encode(nsp_username);

		HttpHelper.request(0, url, loginBody,
				listener, requestHeaders);

	}

	@Override
	public void deleteFiles(String rootPath, List fileList) {
		String url = "http://api.dbank.com/rest.php";
		Map<String, String> requestHeaders = new HashMap<String, String>();
		requestHeaders
				.put("Content-Type", "application/x-www-form-urlencoded");
		requestHeaders.put("Cookie", PrefsUtil.getPref("HuaweiApiCookies"));
		String fArrStr = "";
		// Same quoting as the Baidu client: ["/a","/b"] becomes the files value ["/a","/b"] once
		// the trailing comma is cut.
		for (int i = 0; i < fileList.size(); i++) {
			fArrStr += "\"" + (String) fileList.get(i) + "\",";
		}
		fArrStr = fArrStr.substring(0, fArrStr.length() - 1);
		String timeStampStr = System.currentTimeMillis() + "";
		Map<String, String> params = new HashMap<String, String>();
		String files = "[" + fArrStr + "]";
		params.put("files", files);
		params.put("reserve", "false");
		params.put("nsp_fmt", "JS");
		params.put("nsp_cb", "");
		params.put("options", "{\"version\":\"\"}");
		params.put("nsp_svc", "nsp.vfs.rmfile");
		params.put("nsp_ts", timeStampStr);
		params.put("nsp_sid", this.sessionId);
		String postBody = signParams(params);

		HttpHelper.request(3, url, postBody, listener,
				requestHeaders);
	}

	@Override
	public void getDownloadLink(String path, String... params) {
		// No request is sent; code 5 with "ok" is reported at once.
		listener.onTaskResult(5, "ok", "");

	}

	@Override
	public void commit(String... objects) {
		super.commit(objects);

		String url = "http://api.dbank.com/rest.php";
		Map<String, String> requestHeaders = new HashMap<String, String>();
		requestHeaders
				.put("Content-Type", "application/x-www-form-urlencoded");
		requestHeaders.put("Cookie", PrefsUtil.getPref("HuaweiApiCookies"));

		// objects must hold at least two elements: the files JSON at index 0 and the target folder
		// at index 1, where null means /Netdisk.
		String path = objects[1] == null ? "/Netdisk" : objects[1];
		String timeStampStr = System.currentTimeMillis() + "";
		Map<String, String> params = new HashMap<String, String>();
		params.put("files", objects[0]);
		params.put("nsp_fmt", "JS");
		params.put("nsp_cb", "");
		params.put("path", path);
		params.put("nsp_svc", "nsp.vfs.mkfile");
		params.put("nsp_ts", timeStampStr);
		params.put("nsp_sid", this.sessionId);
		String postBody = signParams(params);

		HttpHelper.request(9, url, postBody, listener,
				requestHeaders);

	}

	@Override
	public void rename(String path, String newName) {
		String url = "http://api.dbank.com/rest.php";
		Map<String, String> requestHeaders = new HashMap<String, String>();
		requestHeaders
				.put("Content-Type", "application/x-www-form-urlencoded");
		requestHeaders.put("Cookie", PrefsUtil.getPref("HuaweiApiCookies"));
		// Moving an item within its own folder renames it: "/Netdisk/a.txt" with "b.txt" gives
		// "/Netdisk/b.txt". path must contain a "/".
		String newPath = path.substring(0, path.lastIndexOf("/")) + "/"
				+ newName;
		String timeStampStr = System.currentTimeMillis() + "";

		Map<String, String> params = new HashMap<String, String>();
		params.put("files", "[\"" + path + "\"]");
		params.put("path", newPath + "");
		params.put("nsp_fmt", "JS");
		params.put("nsp_cb", "");
		params.put("options", "{\"version\":\"\"}");
		params.put("nsp_svc", "nsp.vfs.movefile");
		params.put("nsp_ts", timeStampStr);
		params.put("nsp_sid", this.sessionId);
		String postBody = signParams(params);

		HttpHelper.request(4, url, postBody, listener,
				requestHeaders);

	}

}
