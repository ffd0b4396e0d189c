/*
 * Turns raw responses from one cloud disk service into the Intent and List shapes the DiskParser
 * base declares. Each method except parseList returns an Intent whose resultCode is "ok" or empty,
 * plus a resultMsg. parseList returns one Intent per entry. Exceptions are printed and swallowed,
 * so a malformed response yields a failure code or a shorter list instead of a throw. Download and
 * ack parsing share a "uid:sid" token kept in preferences, which a later download with an empty
 * response reuses.
 */
package com.selledor.commondisk.response;

import android.content.Intent;

import com.selledor.commondisk.net.CookieHolder;
import com.selledor.commondisk.c.cloud.KanboxDisk;
import com.selledor.commondisk.util.PrefsUtil;
import com.selledor.commondisk.util.RegexUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Function : 酷盘返回结果处理类
 * 
 */
public class KupanResponseParser extends DiskParser {

	/**
	 * Ignores res and reports success for any input.
	 */
	@Override
	public Intent parseLogin(String res) {
		Intent in = new Intent();
		in.putExtra("resultCode", "ok");
		in.putExtra("resultMsg", "登录成功");
		return in;
	}

	/**
	 * Reads data.path and data.children. Each child becomes an Intent whose fileId is full path,
	 * ":" and gcid, so path "/docs", name "a.txt" and no gcid give "/docs/a.txt:0".
	 */
	@Override
	public List parseList(String res) {
		List files = new ArrayList();
		try {
			JSONObject json = new JSONObject(res).getJSONObject("data");
			String currentPath = json.getString("path");
			// The trailing slash lets names be appended directly, so "/docs" and "/docs/" both
			// yield "/docs/a.txt".
			currentPath = currentPath.endsWith("/") ? currentPath : currentPath + "/"; //设置当前目录

			// Files wait here and are appended after the loop, so every non-file entry comes
			// first. If parsing fails midway, only the non-file entries collected so far are
			// returned.
			List fileList = new ArrayList(); //文件列表
			JSONArray list = json.getJSONArray("children");
			for (int i = 0; i < list.length(); i++) {
				JSONObject obj = list.getJSONObject(i);
				Intent in = new Intent();
				String name = obj.getString("name");
				in.putExtra("name", name);
				String path = currentPath + name;
				String gcid = obj.has("gcid") ? obj.getString("gcid") : "0";
				in.putExtra("fileId", path + ":" + gcid);
				String type = obj.getString("type");
				in.putExtra("modTime", obj.getString("modifytime"));
				in.putExtra("type", type);
				in.putExtra("size", obj.getString("size"));
				in.putExtra("downOthers", name);
				if (type.equals("file")) {
					fileList.add(in);
				} else {
					files.add(in);
				}
			}
			files.addAll(fileList);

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
			if (json.getString("succ").equals("1")) {
				code = "ok";
				msg = "创建成功";
			}
			else{
				msg = "新建文件夹失败,确保文件是否已经存在!";
			}
			// Set only when the response parsed as JSON, whether or not succ is "1"; a parse
			// failure leaves no gcid extra.
			intent.putExtra("gcid", ":0");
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
			// Success is any quoted "1" anywhere in the raw text; the body is not parsed as JSON.
			if (res.contains("\"1\"")) {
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
			if (res.contains("\"1\"")) {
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
		// Built from the static gcid and encodedName fields of the disk class, so those must
		// describe the target file before this call.
		String downUrl = "http://mercury-dl.kanbox.com/gcid2?gcid=" + KanboxDisk.gcid + "&fn=" + KanboxDisk.encodedName;
		try {
			String uid, sid;
			// A non-empty page supplies uid and sid and refreshes the stored token; an empty one
			// falls back to the stored "uid:sid". A stored value without a colon makes token[1]
			// throw, which leaves code empty and the message set to download failure.
			if (res.length() > 0) {
				uid = RegexUtils.extractBetween("kanbox.uid='", "'", res);
				sid = RegexUtils.extractBetween("kanbox.sid='", "'", res);
				PrefsUtil.putPref("KupanApiToken", uid + ":" + sid);
			} else {
				String[] token = PrefsUtil.getPref("KupanApiToken").split(":");
				uid = token[0];
				sid = token[1];
			}
			downUrl += "&userid=" + uid + "&sessionid=" + sid;
			code = "ok";
			intent.putExtra("downUrl", downUrl);
			// The cookie joins the fixed "sinadisk=0" pair, the stored service cookies and
			// CookieHolder.cookie with semicolons.
			intent.putExtra("cookie", "sinadisk=0;" + PrefsUtil.getPref("KupanApiCookies") + ";" + CookieHolder.cookie);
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
			String uid, sid;
			// Same token capture as parseDownloadUrl; an empty response stores nothing but still
			// counts as success.
			if (res.length() > 0) {
				uid = RegexUtils.extractBetween("kanbox.uid='", "'", res);
				sid = RegexUtils.extractBetween("kanbox.sid='", "'", res);
				PrefsUtil.putPref("KupanApiToken", uid + ":" + sid);
			}
			code = "ok";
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
			// As with delete and rename, a quoted "1" anywhere in the raw text means success.
			if (res.contains("\"1\"")) {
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
			// Reports success for any res, ignoring its content.
			code = "ok";
		} catch (Exception e) {
			e.printStackTrace();
		}
		intent.putExtra("resultCode", code);
		intent.putExtra("resultMsg", msg);
		return intent;
	}

}
