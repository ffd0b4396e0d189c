/*
 * Turns responses from a second cloud disk service into the same Intent and List shapes, with "ok"
 * or an empty resultCode and exceptions printed and swallowed. Listing has two input forms. On the
 * first load, while no root key is stored, it reads an HTML page: it pulls out two 32-character
 * keys, stores them as "root:main", and rewrites the embedded listing into JSON. Later loads get
 * plain JSON. Entry ids join a directory key and the entry key with ":". Folder creation reuses
 * the stored pair at the root. Download and ack read or write static fields shared with other
 * classes.
 */
package com.selledor.commondisk.response;

import android.content.Intent;

import com.selledor.commondisk.net.CookieHolder;
import com.selledor.commondisk.c.cloud.WeiyunDisk;
import com.selledor.commondisk.util.PrefsUtil;
import com.selledor.commondisk.util.RegexUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Function : QQ返回结果处理类
 * 
 * 
 */
public class QQResponseParser extends DiskParser {

	@Override
	public Intent parseLogin(String res) {
		Intent in = new Intent();
		in.putExtra("resultCode", "ok");
		in.putExtra("resultMsg", "登录成功");
		return in;
	}

	@Override
	public List parseList(String res) {
		// Ids are prefixed with the current directory key unless the first-load branch below
		// replaces it.
		String key = WeiyunDisk.currentDirKey;
		// An empty stored root key marks the first load. That response is a page, not JSON; a page
		// without the keys (such as an expired session's) stores none and lists nothing.
		if(PrefsUtil.getPref("key_QQApiRootKey").length() == 0){ //第一次加载根目录保存根目录关键key
			int pos = res.indexOf("root_key");
			if (pos < 0 || res.indexOf("main_dir_key") < 0 || !res.contains("g_disk_root_files_rsp_body"))
				return new ArrayList();
			// The key starts 11 characters after the start of "root_key" and is 32 characters
			// long: with "root_key" at index 100 it is characters 111 to 142. main_dir_key uses
			// the same scheme with an offset of 15.
			String root_key = res.substring(pos + 11, pos + 11 + 32);
			pos = res.indexOf("main_dir_key");
			String main_dir_key = res.substring(pos + 15, pos + 15 + 32);
			key = root_key + ":" + main_dir_key;
			// Storing "root:main" makes later loads skip this branch and lets root-level folder
			// creation reuse the pair.
			PrefsUtil.putPref("key_QQApiRootKey", key);
			// The text between the marker and the next ";" is cut after "return" and wrapped as
			// {"rsp_body": ...}, so the JSON code below reads both response forms the same way.
			String body =  RegexUtils.extractBetween("g_disk_root_files_rsp_body", ";", res);
			res = "{\"rsp_body\":" + body.substring(body.indexOf("return")+6).trim() + "}";
		}
		List files = new ArrayList();
		try {
			JSONObject json = new JSONObject(res).getJSONObject("rsp_body");
			// Folders come first with size "-1", then files; each id is the directory key, ":" and
			// the entry's own key.
			JSONArray list = json.getJSONArray("dir_list");
			for (int i = 0; i < list.length(); i++) {
				JSONObject obj = list.getJSONObject(i);
				Intent in = new Intent();
				in.putExtra("modTime", obj.getString("dir_mtime")); //修改日期
				in.putExtra("name", obj.getString("dir_name")); //文件名
				in.putExtra("fileId", key + ":" + obj.getString("dir_key")); //当前目录key+":"+文件key
				in.putExtra("type", "folder"); //文件类型
				in.putExtra("size", "-1"); //文件大小
				files.add(in);
			}
			
			list = json.getJSONArray("file_list");
			for (int i = 0; i < list.length(); i++) {
				JSONObject obj = list.getJSONObject(i);
				Intent  in = new Intent();
				in.putExtra("modTime", obj.getString("file_mtime")); //修改日期
				in.putExtra("name", obj.getString("file_name")); //文件名
				in.putExtra("fileId", key + ":" + obj.getString("file_id")); //当前目录key+":"+文件key
				in.putExtra("type", "file"); //文件类型
				in.putExtra("size", obj.getString("file_size")); //文件大小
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
			// The JSON sits between the first "(" and the last ")}". If ")}" is missing, substring
			// throws and the result stays a failure.
			String json = res.substring(res.indexOf("(") + 1, res.lastIndexOf(")}"));
			JSONObject obj = new JSONObject(json);
			String value = obj.getJSONObject("rsp_header").getString("ret");
			if (value.equals("0")) {
				msg = "创建成功";
				code = "ok";
				String key = "";
				// A current key of "0" marks the root, whose prefix is the stored "root:main"
				// pair, so new ids match those parseList built at the root.
				if(WeiyunDisk.currentDirKey.equals("0")){
					key = PrefsUtil.getPref("key_QQApiRootKey"); //ROOT_KEY
				}else{
					key = WeiyunDisk.currentDirKey;
				}
				JSONObject body = obj.getJSONObject("rsp_body");
				intent.putExtra("fileId", key + ":" + body.getString("dir_key"));
				intent.putExtra("type", "folder");
				intent.putExtra("size", "-1");
				intent.putExtra("modTime", body.getString("dir_mtime"));
			}
			else if(value.equals("1051")){
				msg = "该文件已经存在";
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
			// Success is judged only by the field name pdir_mtime appearing in the raw text.
			if (res.contains("pdir_mtime")) {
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
			if (res.contains("pdir_mtime")) {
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
			// The URL comes from CookieHolder.url and res is ignored. Every ":80" in it is
			// removed, so "host:80/f" becomes "host/f".
			String url = CookieHolder.url;
			code = "ok";
			intent.putExtra("downUrl", url.replace(":80", ""));
			intent.putExtra("cookie", "sinadisk=0;" + PrefsUtil.getPref("QQApiCookies") + ";" + CookieHolder.cookie);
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
			JSONObject json = new JSONObject(res);
			JSONObject body = json.getJSONObject("rsp_body");
			// Saves the upload checksum and file key in static fields of the disk class. A
			// response lacking either throws and leaves code empty.
			WeiyunDisk.lastUploadKey = body.getString("upload_csum");
			WeiyunDisk.lastFileKey = body.getString("file_key");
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
			// Success is the literal marker ftn_post_end(0) anywhere in the response.
			if (res.contains("ftn_post_end(0)")) {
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
