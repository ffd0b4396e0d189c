/*
 * Drives a Baidu netdisk account by building form-encoded requests and handing them to HttpHelper
 * with a request code and the inherited listener, which receives the replies. Requests send the
 * cookie string saved under BaiduApiCookies, and create, delete and rename also append the shared
 * bdstoken. Login clears the shared cookie and bdstoken. Listing the root while bdstoken is empty
 * loads the mobile home page instead. Uploads run in a BaiduUploadTask, while prepareUpload and
 * commit only report codes 8 and 9.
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

public class BaiduDiskApi extends KuaipanApi {

	/**
	 * Static, so all instances share it; while it is empty, listing the root falls back to
	 * loadHome.
	 */
	public static String bdstoken = "";

	/**
	 * Sent under request code 1, the same code listFiles uses, so its reply arrives under the same
	 * code as a listing.
	 */
	public void loadHome() {
		String url = "https://pan.baidu.com/wap/home";
		String body = "clienttype=5&apiVersion=1.0.0&order=name&desc=0&dir=/&page=1";
		Map<String, String> requestHeaders = new HashMap<String, String>();
		requestHeaders
				.put("Content-Type", "application/x-www-form-urlencoded");
		requestHeaders.put("Cookie", PrefsUtil.getPref("BaiduApiCookies"));
		requestHeaders.put("Content-Encoding", "");
		HttpHelper.request(1, url, body, listener, requestHeaders);

	}

	@Override
	public void uploadFile(File f, TransferListener listener, String... args) {
		super.uploadFile(f, listener, args);
		String path = "/";
		// args needs at least one element; null or "0" means the root "/".
		if (args[0] != null && !args[0].equals("0"))
			path = args[0];
		BaiduUploadTask upTask = new BaiduUploadTask(this, f, path, listener);
		upTask.execute(new String[0]);

	}

	@Override
	public void prepareUpload(File f, String... args) {
		super.prepareUpload(f, args);

		listener.onTaskResult(8, "", "");
	}

	@Override
	public void listFiles(String path, int offset) {
		if (path.equals("0"))
			path = "/";
		// Only the root without a token takes the home-page path; every other folder goes straight
		// to the list API, page 1 with up to 1000 entries.
		if (path.equals("/") && bdstoken.length() == 0)
			loadHome();
		else {
			String url = "https://pan.baidu.com/api/list?channel=chunlei&clienttype=0&web=1&order=name&desc=0&dir="
					+ URLEncoder.encode(path) + "&page=1&num=1000&bdstoken=";
			Map<String, String> requestHeaders = new HashMap<String, String>();
			requestHeaders.put("Content-Type",
					"application/x-www-form-urlencoded");
			requestHeaders.put("Cookie", PrefsUtil.getPref("BaiduApiCookies"));
			HttpHelper.request(1, url, listener, requestHeaders);
		}
	}

	@Override
	public void createDirectory(String pId, String name) {
		String url = "https://pan.baidu.com/api/create?a=commit&channel=chunlei&clienttype=0&web=1&bdstoken="
				+ bdstoken;
		// Example: pId "0" and name "docs" give /docs, and pId "/a" gives /a/docs; the whole path
		// is then URL-encoded.
		String body = "path=" + URLEncoder.encode((pId.equals("0") ? "/" : pId)
				+ "/" + name)
				+ "&isdir=1&size=&block_list=[]&method=post";
		Map<String, String> requestHeaders = new HashMap<String, String>();
		requestHeaders
				.put("Content-Type", "application/x-www-form-urlencoded");
		requestHeaders.put("Cookie", PrefsUtil.getPref("BaiduApiCookies"));
		HttpHelper.request(2, url, body, listener, requestHeaders);

	}

	@Override
	public void login(String name, String pass, String... extra) {
		// Clearing the shared cookie and token first keeps a previous account's state out of the
		// new session.
		CookieHolder.cookie = "";
		bdstoken = "";
		String url = "https://wappass.baidu.com/passport/login";
		String body = "username="
				+ URLEncoder.encode(name)
				+ "&password="
				+ URLEncoder.encode(pass)
				+ "&submit=%E7%99%BB%E5%BD%95&quick_user=0&isphone=0&sp_login=waprate&uname_login=&loginmerge=1&vcodestr=&u=http%253A%252F%252Fpan.baidu.com%252Fwap%252Fwelcome%253Fuid%253D1392969135388_390&skin=default_v2&tpl=netdisk&ssid=&from=&uid=1392969135388_390&pu=&tn=&bdcm=024ed64073f0820260afa40f4bfbfbedab641b9c&type=&bd_page_type=";
		Map<String, String> requestHeaders = new HashMap<String, String>();
		requestHeaders
				.put("Content-Type", "application/x-www-form-urlencoded");
		requestHeaders.put("Accept-Encoding", "gzip");

		HttpHelper.request(0, url, body, listener,
				requestHeaders);

	}

	@Override
	public void deleteFiles(String rootPath, List fileList) {
		String url = "https://pan.baidu.com/api/filemanager?channel=chunlei&clienttype=0&web=1&opera=delete&bdstoken="
				+ bdstoken;
		Map<String, String> requestHeaders = new HashMap<String, String>();
		requestHeaders
				.put("Content-Type", "application/x-www-form-urlencoded");
		requestHeaders.put("Cookie", PrefsUtil.getPref("BaiduApiCookies"));
		String fArrStr = "";
		// Example: ["/a", "/b"] builds "/a","/b", and the substring below drops the trailing comma
		// before the brackets and the encoding are added.
		for (int i = 0; i < fileList.size(); i++) {
			fArrStr += "\"" + (String) fileList.get(i) + "\",";
		}
		String body = "filelist=" + URLEncoder.encode("["
				+ fArrStr.substring(0, fArrStr.length() - 1) + "]");

		HttpHelper.request(3, url, body, listener,
				requestHeaders);
	}

	@Override
	public void getDownloadLink(String path, String... ext) {
		// Only ext[0], the fsid, picks the file; the mobile view page is requested under code 5.
		String url = "https://pan.baidu.com/wap/view?fsid=" + ext[0];
		Map<String, String> requestHeaders = new HashMap<String, String>();
		requestHeaders.put("Cookie", PrefsUtil.getPref("BaiduApiCookies"));
		HttpHelper.request(5, url, listener, requestHeaders);

	}

	@Override
	public void commit(String... tag) {
		super.commit(tag);

		listener.onTaskResult(9, "", "");
	}

	@Override
	public void rename(String path, String newName) {
		String url = "https://pan.baidu.com/api/filemanager?channel=chunlei&clienttype=0&web=1&opera=rename&bdstoken="
				+ bdstoken;
		Map<String, String> requestHeaders = new HashMap<String, String>();
		requestHeaders
				.put("Content-Type", "application/x-www-form-urlencoded");
		requestHeaders.put("Cookie", PrefsUtil.getPref("BaiduApiCookies"));
		// newName passes through the inherited jsonEscape before it goes into the JSON object; the
		// whole array is then URL-encoded as one field.
		String body = "filelist=" + URLEncoder.encode("[{\"path\":\"" + path + "\",\"newname\":\""
				+ jsonEscape(newName) + "\"}]");

		HttpHelper.request(4, url, body, listener, requestHeaders);

	}

}
