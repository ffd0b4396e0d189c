/*
 * Turns plain JSON responses from a third cloud disk service into the same Intent and List shapes,
 * with "ok" or an empty resultCode and exceptions printed and swallowed. Entries are identified by
 * their full path, and success for rename and upload means a non-empty path comes back. The ack
 * step extracts an upload URL from a quoted string and stores it in a static field of the disk
 * class.
 */
package com.selledor.commondisk.response;

import android.content.Intent;

import com.selledor.commondisk.c.cloud.WeiboDisk;
import com.selledor.commondisk.util.PrefsUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Function : Sina返回结果处理类
 * 
 */
public class SinaResponseParser extends DiskParser {

	@Override
	public Intent parseLogin(String res) {
		Intent in = new Intent();
		in.putExtra("resultCode", "ok");
		in.putExtra("resultMsg", "登录成功");
		return in;
	}

	/**
	 * Keeps the server's order. Each entry's fileId is its full path and its name is the text
	 * after the last "/", so "/a/b.txt" gives name "b.txt".
	 */
	@Override
	public List parseList(String res) {
		List files = new ArrayList();
		try {
			JSONObject json = new JSONObject(res);
			JSONArray list = json.getJSONArray("contents");
			for (int i = 0; i < list.length(); i++) {
				JSONObject obj = list.getJSONObject(i);
				Intent in = new Intent();
				in.putExtra("modTime", obj.getString("modified")); //修改日期
				String path = obj.getString("path");       //路径
				in.putExtra("name", path.substring(path.lastIndexOf("/") + 1)); //文件名
				in.putExtra("fileId", path); //路径
				String type = "file"; //文件类型
				// is_dir must be a JSON boolean. A missing or non-boolean value throws and ends
				// the list at the entries already added.
				if(obj.getBoolean("is_dir")){ type = "folder"; }
				in.putExtra("type", type); 
				in.putExtra("size", obj.getString("bytes"));  //文件大小
				files.add(in);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return files;
	}

	@Override
	public Intent parseCreateFolder(String res) {
		Intent intent = new Intent();
		String code = "";
		String msg = "创建失败";
		try {
			JSONObject json = new JSONObject(res);
			if(json.has("path")){
				msg = "创建成功";
				code = "ok";
			}
			else if(json.has("error")){
				msg = json.getString("error");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		intent.putExtra("resultCode", code);
		intent.putExtra("resultMsg", msg);
		return intent;
	}

	@Override
	public Intent parseDelete(String res) {
		Intent intent = new Intent();
		String code = "";
		String msg = "删除失败";
		try {
			// Any occurrence of "true" in the raw text counts as success.
			if (res.contains("true")) {
				msg = "删除成功";
				code = "ok";
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		intent.putExtra("resultCode", code);
		intent.putExtra("resultMsg", msg);
		return intent;
	}

	@Override
	public Intent parseRename(String res) {
		Intent intent = new Intent();
		String code = "";
		String msg = "重命名失败";
		try {
			JSONObject json = new JSONObject(res);
			// A missing path throws and an empty one fails the check; both leave code empty.
			if (json.getString("path").length() > 0) {
				msg = "重命名成功";
				code = "ok";
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		intent.putExtra("resultCode", code);
		intent.putExtra("resultMsg", msg);
		return intent;
	}

	@Override
	public Intent parseDownloadUrl(String res) {
		Intent intent = new Intent();
		String code = "";
		try {
			JSONObject json = new JSONObject(res);
			String url = json.getString("url");
			code = "ok";
			intent.putExtra("downUrl", url);
			// Only the fixed "sinadisk=0" pair and the stored cookies are sent; the other two
			// parsers also append CookieHolder.cookie.
			intent.putExtra("cookie", "sinadisk=0;" + PrefsUtil.getPref("SinaApiCookies"));
		} catch (Exception e) {
			e.printStackTrace();
		}
		intent.putExtra("resultCode", code);
		intent.putExtra("resultMsg", code.equals("ok") ? "" : "下载失败");
		return intent;
	}

	@Override
	public Intent parseAck(String res) {
		Intent intent = new Intent();
		String code = "";
		try {
			// The upload URL is the text between the first and last double quote with every
			// backslash removed, so a quoted a\/b gives a/b. With no quote, substring(0, -1)
			// throws and code stays empty.
			int index = res.indexOf("\"");
			String uploadUrl = res.substring(index + 1, res.lastIndexOf("\"")).replaceAll("\\\\", "");
			code = "ok";
			// Written to the static uploadUrl field only after extraction succeeds.
			WeiboDisk.uploadUrl = uploadUrl;
		} catch (Exception e) {
			e.printStackTrace();
		}
		intent.putExtra("resultCode", code);
		intent.putExtra("resultMsg", "");
		return intent;
	}

	@Override
	public Intent parseUploadToken(String res) {
		Intent intent = new Intent();
		String code = "";
		try {
			JSONObject json = new JSONObject(res);
			// Upload success means the response carries a non-empty path.
			if(json.getString("path").length() > 0){
				code = "ok";
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		intent.putExtra("resultCode", code);
		intent.putExtra("resultMsg", "");
		return intent;
	}

	@Override
	public Intent parseCheckResult(String res) {
		Intent intent = new Intent();
		String code = "";
		String msg = "";
		try {
			// Reports success for any res.
			code = "ok";
		} catch (Exception e) {
			e.printStackTrace();
		}
		intent.putExtra("resultCode", code);
		intent.putExtra("resultMsg", msg);
		return intent;
	}

}
