/*
 * Turns one backend's raw responses into Intents whose extras carry a resultCode and a resultMsg,
 * or into lists of per-entry Intents with modTime, name, fileId, type and size. Login success is
 * inferred from an empty response, and the CookieHolder cookie is then saved under
 * "BaiduApiCookies". parseList also stores a bdstoken into the static BaiduDiskApi.bdstoken when
 * the body is an HTML page with embedded escaped JSON. Any parse exception is printed and leaves
 * the default failure values in the result.
 */
package com.selledor.commondisk.response;

import android.content.Intent;

import com.selledor.commondisk.net.CookieHolder;
import com.selledor.commondisk.c.cloud.BaiduDiskApi;
import com.selledor.commondisk.util.PrefsUtil;
import com.selledor.commondisk.util.RegexUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class BaiduParser extends DiskParser {

    @Override
    public Intent parseLogin(String response) {
        // The defaults stay in the result when the response is non-empty or anything throws; only
        // an exactly empty body counts as a successful login.
        String runRes = "fail";
        String msg = "登录失败";
        Intent intent = new Intent();
        try {
            if (response.equals("")) {
                runRes = "ok";
                msg = "登录成功";
                //要将请求后得到的cookies保存，其他方法需要使用
                PrefsUtil.putPref("BaiduApiCookies", CookieHolder.cookie);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        intent.putExtra("resultCode", runRes);
        intent.putExtra("resultMsg", msg);

        return intent;
    }

    @Override
    public List parseList(String response) {
        List list = new ArrayList();
        try {
            // When idx > 0 the body is treated as an HTML page carrying the list as escaped JSON;
            // a body without the token is parsed below as plain JSON with a top-level "list"
            // array.
            int idx = response.indexOf("bdstoken=");
            if (idx > 0) {
                // Takes a fixed 50-character window starting at "bdstoken=" and keeps the text
                // between its first and last double quote; if fewer than 50 characters remain,
                // substring throws and the result is an empty list.
                String tokenWindow = response.substring(idx, idx + 50);
                BaiduDiskApi.bdstoken = tokenWindow.substring(tokenWindow.indexOf("\"") + 1, tokenWindow.lastIndexOf("\""));
                // Cuts from the first "[{" up to, but not including, the last "}]", then appends
                // "}]}" so the text reads as {"list":[...]}.
                String listJson = "{\"list\":" + response.substring(response.indexOf("[{"), response.lastIndexOf("}]")) + "}]}";
                // Collapses each doubled backslash to one, then each backslash-quote to a plain
                // quote, turning the embedded escaped text into JSON the parser accepts.
                response = listJson.replace("\\\\", "\\").replace("\\\"", "\"");
            }
            JSONArray array = new JSONObject(response).getJSONArray("list");
            for (int i = 0; i < array.length(); i++) {
                JSONObject item = array.getJSONObject(i);
                Intent intent = new Intent();
                intent.putExtra("modTime", item.getString("server_mtime"));
                intent.putExtra("name", item.getString("server_filename"));
                intent.putExtra("fileId", item.getString("path"));
                // An isdir of "0" means file; any other value is treated as a folder. size falls
                // back to "-1" when absent, and fs_id is carried as downOthers.
                intent.putExtra("type", item.getString("isdir").equals("0") ? "file" : "folder");
                intent.putExtra("size", item.has("size") ? item.getString("size") : "-1");
                intent.putExtra("downOthers", item.getString("fs_id"));
                list.add(intent);
            }
        } catch (Exception e) {
            // Entries added before a failing item remain in the returned list.
            e.printStackTrace();
        }

        return list;
    }

    @Override
    public Intent parseCreateFolder(String response) {
        String msg = "创建失败";
        String runRes = "fail";
        Intent intent = new Intent();

        try {
            JSONObject jb = new JSONObject(response);
            // Success depends only on the presence of "path"; if it is missing, the getString
            // below throws, so no entry extras are set and the failure defaults are returned.
            if (jb.has("path")) {
                msg = "创建成功";
                runRes = "ok";
            } else {
                msg = "创建失败";
                runRes = "fail";
            }
            String path = jb.getString("path");

            intent.putExtra("fileId", path);
            intent.putExtra("type", "folder");
            intent.putExtra("size", "-1");
            intent.putExtra("modTime", jb.getString("mtime"));
            // The name is the last path segment, e.g. "/docs/new" gives "new".
            intent.putExtra("name", path.substring(path.lastIndexOf("/") + 1));

        } catch (Exception e) {
            e.printStackTrace();
        }
        intent.putExtra("resultCode", runRes);
        intent.putExtra("resultMsg", msg);

        return intent;
    }

    @Override
    public Intent parseDelete(String response) {
        String runRes = "fail";
        String msg = "删除失败";
        Intent intent = new Intent();

        try {
            JSONObject jb = new JSONObject(response);
            // The top-level errno decides resultCode; okIds separately lists the path of each info
            // entry whose own errno is "0", comma-separated with a trailing comma, e.g. "/a,/b,".
            if (jb.getString("errno").equals("0")) {
                runRes = "ok";
                msg = "删除成功";
            }
            String okIds = "";
            // A missing info array throws after runRes may already be "ok", so that result is
            // returned without an okIds extra.
            JSONArray array = jb.getJSONArray("info");
            for (int i = 0; i < array.length(); i++) {
                JSONObject ret = array.getJSONObject(i);
                String path = ret.getString("path");
                if (ret.getString("errno").equals("0")) {
                    okIds += path + ",";
                }
            }
            intent.putExtra("okIds", okIds);
        } catch (Exception e) {
            e.printStackTrace();
        }
        intent.putExtra("resultCode", runRes);
        intent.putExtra("resultMsg", msg);

        return intent;
    }

    @Override
    public Intent parseRename(String response) {
        String runRes = "fail";
        String msg = "重命名失败";
        Intent intent = new Intent();

        try {
            JSONObject jb = new JSONObject(response);
            if (jb.getString("errno").equals("0")) {
                runRes = "ok";
                msg = "重命名成功";
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        intent.putExtra("resultCode", runRes);
        intent.putExtra("resultMsg", msg);

        return intent;
    }

    @Override
    public Intent parseDownloadUrl(String response) {

        String runRes = "fail";
        String msg = "下载失败";
        Intent intent = new Intent();

        try {
            // Uses the first href inside the block between "download-box" and "fileDownload", with
            // "&amp;" turned back into "&".
            String tmp = RegexUtils.extractBetween("download-box", "fileDownload", response);
            // downUrl is stored even when empty; success only requires the raw href to be
            // non-empty.
            String downUrl = RegexUtils.extractBetween("href=\"", "\"", tmp);
            intent.putExtra("downUrl", downUrl.replaceAll("&amp;", "&"));
            if (downUrl.length() > 0) {
                runRes = "ok";
                msg = "";
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        intent.putExtra("resultCode", runRes);
        intent.putExtra("resultMsg", msg);

        return intent;
    }

    @Override
    public Intent parseAck(String response) {
        Intent intent = new Intent();
        try {
            // Acknowledgements always succeed; the response is not inspected.
            intent.putExtra("resultCode", "ok");
            intent.putExtra("resultMsg", "");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return intent;
    }

    @Override
    public Intent parseUploadToken(String response){
        String runRes = "";
        Intent intent = new Intent();
        try {
            // Any response containing "md5" counts as success; otherwise resultCode is an empty
            // string rather than "fail".
            if(response.contains("md5")){
                runRes = "ok";
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        intent.putExtra("resultCode", runRes);
        intent.putExtra("resultMsg", "");
        return intent;
    }

    @Override
    public Intent parseCheckResult(String response){
        Intent intent = new Intent();
        try {
            // Reports success regardless of the response.
            intent.putExtra("resultCode", "ok");
            intent.putExtra("resultMsg", "");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return intent;
    }

}
