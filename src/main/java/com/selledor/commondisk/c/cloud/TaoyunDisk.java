/*
 * Implements the KuaipanApi operations for a remote disk by sending form-encoded POSTs through
 * HttpHelper.request, with the access token and cookie string read from PrefsUtil. Every call
 * passes the inherited listener and an integer that differs per operation: login 0, list 1, mkdir
 * 2, delete 3, rename 4, download link 5. prepareUpload and commit send no request; they report 8
 * and 9 to listener.onTaskResult right away. Uploading is handed to TaobaoUploadTask with the
 * target directory.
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

public class TaoyunDisk extends KuaipanApi {
	@Override
	public void uploadFile(final File src, final TransferListener l, String... params) {
		super.uploadFile(src, l, params);
		// Only params[0] is read, so callers must pass at least one element; null selects
		// directory "0".
		String dir = params[0] == null ? "0" : params[0];
		new TaobaoUploadTask(this, src, dir, l).execute(new String[0]);
	}

	@Override
	public void prepareUpload(File src, String... params) {
		super.prepareUpload(src, params);
		// No upload URL or key is fetched here; reporting result 8 at once lets the caller proceed
		// straight to uploadFile.
		listener.onTaskResult(8, "", "");
	}

	@Override
	public void listFiles(String fid, int pageno) {
		Map<String, String> header = new HashMap<String, String>();
		header.put("Content-Type", "application/x-www-form-urlencoded");
		header.put("Cookie", PrefsUtil.getPref("TaoypApiCookies"));
		String url = "https://api.yunpan.taobao.com/api/folder/list";
		// The directory id is appended without URL encoding.
		String content = "access_token=" + PrefsUtil.getPref("TaoypApiToken")
				+ "&dirId=" + fid;
		HttpHelper.request(1, url, content, listener, header);
	}

	@Override
	public void createDirectory(String fid, String name) {
		Map<String, String> header = new HashMap<String, String>();
		header.put("Content-Type", "application/x-www-form-urlencoded");
		header.put("Cookie", PrefsUtil.getPref("TaoypApiCookies"));
		String url = "https://api.yunpan.taobao.com/api/folder/mkdir";
		// URLEncoder.encode with one argument uses the platform default charset for the folder
		// name.
		String content = "access_token=" + PrefsUtil.getPref("TaoypApiToken") + "&pid=" + fid + "&name=" + URLEncoder.encode(name);
		HttpHelper.request(2, url, content, listener, header);
	}

	@Override
	public void login(String username, String password, String... params) {
		// The shared CookieHolder cookie is cleared before the token request. This method stores
		// neither the token nor the cookies; the other methods read them from the "TaoypApiToken"
		// and "TaoypApiCookies" prefs.
		CookieHolder.cookie = "";
		Map<String, String> header = new HashMap<String, String>();
		header.put("Content-Type", "application/x-www-form-urlencoded");
		String thisurl = "https://api.yunpan.taobao.com/oauth/access_token?";
		String content = "client_id=YOUR_CLIENT_ID&"
				+ "client_secret=YOUR_CLIENT_SECRET&site=ALL&grant_type=password&"
				+ "username=" + URLEncoder.encode(username) + "&" + "password=" + URLEncoder.encode(password);
		HttpHelper.request(0, thisurl, content, listener, header);
	}

	@Override
	public void deleteFiles(String directory, List fid_ids) {
		Map<String, String> header = new HashMap<String, String>();
		header.put("Content-Type", "application/x-www-form-urlencoded");
		header.put("Cookie", PrefsUtil.getPref("TaoypApiCookies"));
		String url = "https://api.yunpan.taobao.com/api/fileops/remove";
		String dirids = "";
		String fileids = "";
		// ids starting with "46" are folders, the rest are files
		for (int i = 0; i < fid_ids.size(); i++) {
			String id = (String) fid_ids.get(i);
			if (id.startsWith("46"))
				dirids = dirids + id + ",";
			else
				fileids = fileids + id + ",";
		}
		// Trims the trailing comma left by the loop. Example: ids "461", "162", "463" give dirIds
		// "461,463" and fileIds "162"; when no id falls in a group, its parameter is sent empty.
		dirids = dirids.length() > 0 ? dirids.substring(0, dirids.length() - 1) : dirids;
		fileids = fileids.length() > 0 ? fileids.substring(0, fileids.length() - 1) : fileids;
		String content = "access_token=" + PrefsUtil.getPref("TaoypApiToken") + "&dirIds=" + dirids + "&fileIds=" + fileids + "&direct=false";
		HttpHelper.request(3, url, content, listener, header);
	}

	@Override
	public void getDownloadLink(String fid, String... params) {
		Map<String, String> header = new HashMap<String, String>();
		header.put("Cookie", PrefsUtil.getPref("TaoypApiCookies"));
		String url = "https://api.yunpan.taobao.com/api/download/batchDownloadToken";
		// Unlike the other requests, no Content-Type header is set here.
		String content = "access_token=" + PrefsUtil.getPref("TaoypApiToken") + "&files=" + fid;
		HttpHelper.request(5, url, content, listener, header);
	}

	@Override
	public void commit(String... params) {
		super.commit(params);
		// Only reports result 9 after the superclass commit; nothing is sent to the server.
		listener.onTaskResult(9, "", "");
	}

	@Override
	public void rename(String fid, String name) {
		// ids starting with "16" are files
		String type = "folder";
		if (fid.startsWith("16"))
			type = "file";
		String url = "https://api.yunpan.taobao.com/api/" + type + "/rename";
		Map<String, String> header = new HashMap<String, String>();
		header.put("Content-Type", "application/x-www-form-urlencoded");
		header.put("Cookie", PrefsUtil.getPref("TaoypApiCookies"));
		String extension = "";
		// The service takes a file name and its extension as separate parameters, split at the
		// last dot: "report.final.pdf" becomes newName "report.final" and extension "pdf". A name
		// without a dot sends an empty extension. Folder names are sent whole.
		if (type.equals("file")) {
			if(name.contains(".")){
				extension = name.substring(name.lastIndexOf(".") + 1);
				name = name.substring(0, name.lastIndexOf("."));
			}
		}
		String content = "access_token=" + PrefsUtil.getPref("TaoypApiToken") 
				+ "&id=" + fid + "&newName=" + URLEncoder.encode(name)
				+ "&extension=" + extension;
		HttpHelper.request(4, url, content, listener, header);
	}
}
