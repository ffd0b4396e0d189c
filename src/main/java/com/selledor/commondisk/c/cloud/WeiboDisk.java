/*
 * Implements the KuaipanApi operations against a remote disk that addresses entries by path
 * string, where the id "0" stands for the root "/". Every request sends the cookie string saved by
 * login under the "SinaApiCookies" pref, together with fixed User-Agent and Referer headers. It
 * goes through HttpHelper.request with the same per-operation integers as the other disk classes
 * (1 list, 2 mkdir, 3 delete, 4 rename, 5 download link, 8 upload URL). Uploading happens in two
 * steps: prepareUpload requests an upload URL, and uploadFile later starts WeiboUploadTask, which
 * posts to the static uploadUrl field.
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

public class WeiboDisk extends KuaipanApi {
	public static String cookies = "";
	/**
	 * WeiboUploadTask posts to this URL when it runs, so it must hold the target URL before
	 * uploadFile is called.
	 */
	public static String uploadUrl = "";

	@Override
	public void uploadFile(final File src, final TransferListener l, String... params) {
		super.uploadFile(src, l, params);
		String dir = "/";
		if (params[0] != null)
			dir = params[0];
		// The task is given only the file and the listener; the target path travels with the
		// upload URL requested in prepareUpload.
		new WeiboUploadTask(src, l).execute(new String[0]);
	}

	@Override
	public void prepareUpload(File src, String... params) {
		super.prepareUpload(src, params);
		Map<String, String> header = new HashMap<String, String>();
		header.put("Cookie", PrefsUtil.getPref("SinaApiCookies"));
		header.put("User-Agent", "Java/1.6.0_45");
		header.put("Referer", "http://vdisk.weibo.com/file/list?log_target=navigation_vdisk");
		String dir = params[0] == null ? "" : params[0];
		String url = "http://vdisk.weibo.com/file/ajaxRequestUploadUrl";
		// Path is directory plus "/" plus file name: dir "/docs" and file "a.txt" give
		// "/docs/a.txt", while a null dir gives "/a.txt". Overwrite is turned off.
		String content = "path=" + URLEncoder.encode(dir + "/" + src.getName()) + "&overwrite="
				+ "false" + "&http_response_code=200";
		HttpHelper.request(8, url, content, listener, header);
	}

	@Override
	public void listFiles(String fid, int pageno) {
		String url = "http://vdisk.weibo.com/api/weipan/2/metadata/basic/"
				+ URLEncoder.encode(fid.equals("0") ? "/" : fid)
				+ "?need_ext=share_status%2Csharefriend%2Clinkcommon%2Cthumbnail%2Cread%2Cdoc_swf%2Caudio_mp3%2Cvideo_flv&need_cloud=false&_="
				+ System.currentTimeMillis();
		Map<String, String> header = new HashMap<String, String>();
		header.put("Cookie", PrefsUtil.getPref("SinaApiCookies"));
		header.put("User-Agent", "Java/1.6.0_45");
		header.put("Referer", "http://vdisk.weibo.com/file/list?log_target=navigation_vdisk");
		HttpHelper.request(1, url, listener, header);
	}

	@Override
	public void createDirectory(String fid, String name) {
		if (fid.equals("0"))
			fid = "/";
		String slash = "/";
		// The slash check prevents a doubled slash: parent "/" with name "a" gives "/a", while
		// "/docs" gives "/docs/a".
		if (fid.endsWith("/"))
			slash = "";
		String url = "http://vdisk.weibo.com/api/weipan/2/fileops/create_folder";
		String content = "root=basic" + "&path=" + URLEncoder.encode(fid + slash + name);
		Map<String, String> header = new HashMap<String, String>();
		header.put("Content-Type", "application/x-www-form-urlencoded");
		header.put("Cookie", PrefsUtil.getPref("SinaApiCookies"));
		header.put("User-Agent", "Java/1.6.0_45");
		header.put("Referer", "http://vdisk.weibo.com/file/list?log_target=navigation_vdisk");
		HttpHelper.request(2, url, content, listener, header);
	}

	@Override
	public void login(String username, String password, String... params) {
		CookieHolder.cookie = "";
		// Login makes no request: params[0] must already be a valid cookie string, and it is saved
		// for every later call.
		PrefsUtil.putPref("SinaApiCookies", params[0]);
	}

	@Override
	public void deleteFiles(String directory, List fid_ids) {
		String url = "http://vdisk.weibo.com/file/batch_delete_v2?rand=" + System.currentTimeMillis();
		String content = "";
		// The constant first parameter lets every id be appended with a leading "&". Each id goes
		// into delFolders[] whether it names a file or a folder.
		content += "t=nouse";
		for (int i = 0; i < fid_ids.size(); i++) {
			content += "&delFolders[]=" + URLEncoder.encode((String) fid_ids.get(i));
		}
		Map<String, String> header = new HashMap<String, String>();
		header.put("Content-Type", "application/x-www-form-urlencoded");
		header.put("Cookie", PrefsUtil.getPref("SinaApiCookies"));
		header.put("User-Agent", "Java/1.6.0_45");
		header.put("Referer", "http://vdisk.weibo.com/file/list?log_target=navigation_vdisk");
		HttpHelper.request(3, url, content, listener, header);
	}

	@Override
	public void getDownloadLink(String fid, String... params) {
		String url = "http://vdisk.weibo.com/api/weipan/getMyDownload?path="
				+ URLEncoder.encode(fid) + "&src=download&_="
				+ System.currentTimeMillis();
		Map<String, String> header = new HashMap<String, String>();
		header.put("Cookie", PrefsUtil.getPref("SinaApiCookies"));
		header.put("User-Agent", "Java/1.6.0_45");
		header.put("Referer", "http://vdisk.weibo.com/file/list?log_target=navigation_vdisk");
		// A GET carrying the encoded path; a fresh timestamp is appended, as in listFiles.
		HttpHelper.request(5, url, listener, header);
	}

	@Override
	public void commit(String... params) {
		super.commit(params);
		// Only reports result 9 after the superclass commit; the upload itself has already
		// finished.
		listener.onTaskResult(9, "", "");
	}

	@Override
	public void rename(String fid, String name) {
		Map<String, String> header = new HashMap<String, String>();
		header.put("Content-Type", "application/x-www-form-urlencoded");
		header.put("Cookie", PrefsUtil.getPref("SinaApiCookies"));
		header.put("User-Agent", "Java/1.6.0_45");
		header.put("Referer", "http://vdisk.weibo.com/file/list?log_target=navigation_vdisk");
		// Renaming is a move within the same parent. "/docs/a.txt" renamed to "b.txt" moves to
		// "/docs/b.txt", and "/a.txt" yields parent "" and target "/b.txt". An fid with no slash
		// makes lastIndexOf return -1, and substring throws.
		String parent = fid.substring(0, fid.lastIndexOf("/"));
		String url = "http://vdisk.weibo.com/api/weipan/2/fileops/move";
		String content = "root=basic&from_path=" + URLEncoder.encode(fid) + "&to_path=" + URLEncoder.encode(parent
				+ "/" + name);
		HttpHelper.request(4, url, content, listener, header);
	}
}
