/*
 * Talks to kuaipan.cn's WAP pages with form-encoded requests through HttpHelper, using the type
 * numbers of KuaipanApi. Login takes two calls, both answered as type 0, so the caller must tell
 * them apart. login posts the credentials while HttpHelper gathers cookies into CookieHolder, then
 * openHome sends those cookies. Later requests send the cookie text saved under the
 * JinShanApiCookies preference, not CookieHolder.cookie. Only uploadFile contacts the server
 * during an upload; the steps before and after it answer at once.
 */
package com.selledor.commondisk.c.cloud;

import com.selledor.commondisk.net.CookieHolder;
import com.selledor.commondisk.net.HttpHelper;
import com.selledor.commondisk.net.TransferListener;
import com.selledor.commondisk.util.PrefsUtil;

import java.io.File;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 金山快盘: the login posts the form, then opens the home page that sets the "_et" cookie.
 */
public class KuaipanApiImpl extends KuaipanApi {

	/**
	 * Built fresh for each request from the saved preference, so a newly saved cookie takes effect
	 * on the next call.
	 */
	private Map<String, String> header() {
		Map<String, String> header = new HashMap<String, String>();
		header.put("Content-Type", "application/x-www-form-urlencoded");
		header.put("Cookie", PrefsUtil.getPref("JinShanApiCookies"));
		return header;
	}

	@Override
	public void login(String userName, String password, String... extra) {
		// Emptied so cookies from an earlier session are not mixed with the ones this login's
		// answer sets.
		CookieHolder.cookie = "";
		Map<String, String> header = new HashMap<String, String>();
		header.put("Content-Type", "application/x-www-form-urlencoded");
		// URLEncoder.encode without a charset uses the platform default charset.
		HttpHelper.request(0, "http://www.kuaipan.cn/user/login?t=wap&c=/wap/home",
				"username=" + URLEncoder.encode(userName) + "&userpwd=" + URLEncoder.encode(password), listener, header);
	}

	/** Second login step. */
	public void openHome() {
		Map<String, String> header = new HashMap<String, String>();
		header.put("Cookie", CookieHolder.cookie);
		HttpHelper.request(0, "http://www.kuaipan.cn/wap/home", listener, header);
	}

	@Override
	public void listFiles(String fileId, int page) {
		HttpHelper.request(1, "http://www.kuaipan.cn/wap/file/list?fileId=" + URLEncoder.encode(fileId), listener, header());
	}

	@Override
	public void createDirectory(String parentId, String name) {
		HttpHelper.request(2, "http://www.kuaipan.cn/wap/file/mkdir",
				"parentId=" + URLEncoder.encode(parentId) + "&name=" + URLEncoder.encode(name), listener, header());
	}

	@Override
	public void deleteFiles(String parentId, List fileIds) {
		// Each id becomes its own fileId field. Ids a and b under parent p give
		// parentId=p&fileId=a&fileId=b; an empty list sends parentId alone.
		String ids = "";
		for (int i = 0; i < fileIds.size(); i++)
			ids += "&fileId=" + URLEncoder.encode((String) fileIds.get(i));
		HttpHelper.request(3, "http://www.kuaipan.cn/wap/file/delete", "parentId=" + URLEncoder.encode(parentId) + ids, listener, header());
	}

	@Override
	public void rename(String fileId, String newName) {
		HttpHelper.request(4, "http://www.kuaipan.cn/wap/file/rename",
				"fileId=" + URLEncoder.encode(fileId) + "&name=" + URLEncoder.encode(newName), listener, header());
	}

	/** Answered with a redirect whose Location is the file's address. */
	@Override
	public void getDownloadLink(String fileId, String... extra) {
		HttpHelper.request(5, "http://www.kuaipan.cn/wap/file/download?fileId=" + URLEncoder.encode(fileId), listener, header());
	}

	@Override
	public void prepareUpload(File file, String... parentId) {
		super.prepareUpload(file, parentId);
		// No request is sent; the listener gets type 8 with an empty body and an empty error
		// straight away.
		listener.onTaskResult(8, "", "");
	}

	@Override
	public void uploadFile(File file, TransferListener transfer, String... parentId) {
		super.uploadFile(file, transfer, parentId);
		// A null first id means the root, sent as "0". At least one element must be passed, or
		// reading parentId[0] throws.
		String dir = parentId[0] == null ? "0" : parentId[0];
		new RootUploadTask("http://upload.kuaipan.cn/wap/file/upload?parentId=" + URLEncoder.encode(dir),
				PrefsUtil.getPref("JinShanApiCookies"), file, transfer).execute(new String[0]);
	}

	@Override
	public void commit(String... params) {
		super.commit(params);
		// No request is sent; type 9 is reported at once with empty strings.
		listener.onTaskResult(9, "", "");
	}
}
