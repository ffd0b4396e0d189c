/*
 * Sends the shared KuaipanApi operations to a cloud disk web API. Each method builds a URL or form
 * body, adds the session cookie saved in PrefsUtil under Wp115ApiCookies, and passes it to
 * HttpHelper.request with a numeric task code, so results reach the inherited listener
 * asynchronously. Uploading takes two steps: prepareUpload fills or reuses the static uploadUrl,
 * then uploadFile starts a Cloud115UploadTask that posts to that address. commit makes no request
 * and only reports code 9.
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
import java.util.UUID;

/**
 * 115账号API封装
 */
public class Cloud115Api extends KuaipanApi {

	// 上传地址
	public static String uploadUrl = "";

	/**
	 * parentId must have at least one element. A null first element means the root and is passed
	 * on as "0".
	 */
	@Override
	public void uploadFile(File file, TransferListener transfer, String... parentId) {

		super.uploadFile(file, transfer, parentId);
		String dir = parentId[0] == null ? "0" : parentId[0];
		new Cloud115UploadTask(this, file, dir, transfer).execute(new String[0]);
	}

	@Override
	public void prepareUpload(File file, String... parentId) {

		super.prepareUpload(file, parentId);

		String url = "";
		Map map = new HashMap();

		// A cached address skips the request, and code 8 is reported at once with empty payloads,
		// so the caller goes on as if the server had answered.
		if (uploadUrl.length() > 0) {
			listener.onTaskResult(8, "", "");
		} else {
			// The millisecond timestamp makes every request URL distinct.
			url = "http://115.com/?ct=upload&callback=json&_=" + System.currentTimeMillis();
			map.put("Cookie", PrefsUtil.getPref("Wp115ApiCookies"));
			HttpHelper.request(8, url, listener, map);
		}
	}

	@Override
	public void listFiles(String parentId, int page) {

		Map map = new HashMap();
		// Pages hold 25 entries each: page 2 gives offset=50&limit=25.
		String url = "http://web.api.115.com/files?cid=" + parentId + "&offset=" + page * 25 + "&type=&limit=25&format=json&aid=1&o=user_ptime&show_dir=1";
		map.put("Cookie", PrefsUtil.getPref("Wp115ApiCookies"));
		HttpHelper.request(1, url, listener, map);
	}

	@Override
	public void createDirectory(String parentId, String name) {

		Map map = new HashMap();
		map.put("Content-Type", "application/x-www-form-urlencoded");
		map.put("Cookie", PrefsUtil.getPref("Wp115ApiCookies"));
		// Only the directory name is URL-encoded, and parentId goes into the body as given.
		HttpHelper.request(2, "http://web.api.115.com/files/add", "pid=" + parentId + "&cname=" + URLEncoder.encode(name), listener, map);
	}

	@Override
	public void login(String userName, String password, String... parames) {

		CookieHolder.cookie = "";
		Map map = new HashMap();
		map.put("Content-Type", "application/x-www-form-urlencoded");
		map.put("Referer", "http://www.kuaipan.cn/user/login?t=wap&c=/wap/home");
		// One random UUID is sent both as ssoext and as ssovcode, and its upper-case form salts
		// the password hash.
		String ssoext = UUID.randomUUID() + "";
		// The value sent is sha1(sha1(sha1(password) + sha1(userName)) + SSOEXT), where SSOEXT is
		// the UUID in upper case.
		String pwdSha1 = HashUtils.sha1(HashUtils.sha1(HashUtils.sha1(password) + HashUtils.sha1(userName)) + ssoext.toUpperCase());
		HttpHelper.request(0, "http://passport.115.com/?ct=login&ac=ajax&is_ssl=1",
				"login[ssoent]=B1&login[version]=2.0&login[ssoext]=" + ssoext + "&login[ssoln]=" + URLEncoder.encode(userName) + "&login[ssopw]=" + pwdSha1
						+ "&login[ssovcode]=" + ssoext + "&login[safe]=1&login[time]=1&login[safe]=1&login[safe_login]=1&goto=http://m.115.com/?ac=home",
				listener, map);
	}

	@Override
	public void deleteFiles(String parentId, List fileIds) {

		Map map = new HashMap();
		map.put("Content-Type", "application/x-www-form-urlencoded");
		map.put("Cookie", PrefsUtil.getPref("Wp115ApiCookies"));
		String strFid = "";
		for (int j = 0; j < fileIds.size(); j++) {
			strFid += "fileid%5B%5D=" + fileIds.get(j) + "&";
		}
		strFid = strFid.substring(0, strFid.length() - 1);

		strFid = "";
		// Ids are appended unencoded and indexed from 0: ids a and b give pid=X&fid[0]=a&fid[1]=b.
		for (int j = 0; j < fileIds.size(); j++) {
			strFid += "&fid[" + j + "]=" + fileIds.get(j);
		}
		HttpHelper.request(3, "http://web.api.115.com/rb/delete", "pid=" + parentId + strFid, listener, map);
	}

	@Override
	public void getDownloadLink(String parentId, String... fileIds) {

		// Only the first id is read, and it is used as the pick code.
		String url = "http://115.com/?ct=pickcode&ac=download&pickcode=" + fileIds[0] + "&_t=" + System.currentTimeMillis();
		Map map = new HashMap();
		map.put("Cookie", PrefsUtil.getPref("Wp115ApiCookies"));
		HttpHelper.request(5, url, listener, map);
	}

	@Override
	public void commit(String... files) {

		// Code 9 is reported locally after the inherited commit runs.
		super.commit(files);
		listener.onTaskResult(9, "", "");
	}

	@Override
	public void rename(String fileId, String newName) {

		Map map = new HashMap();
		map.put("Content-Type", "application/x-www-form-urlencoded");
		map.put("Cookie", PrefsUtil.getPref("Wp115ApiCookies"));
		// Only the new name is URL-encoded, and fileId is sent as given.
		HttpHelper.request(4, "http://web.api.115.com/files/edit", "fid=" + fileId + "&file_name=" + URLEncoder.encode(newName), listener, map);
	}
}
