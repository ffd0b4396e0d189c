/*
 * Parses one backend's responses into result Intents and entry lists, using the same
 * resultCode/resultMsg convention. Login success is read from the session cookie rather than the
 * body: once CookieHolder.cookie contains "_et=", the cookie is saved under "JinShanApiCookies".
 * Before that, a body containing "ok" triggers openHome on the current KuaipanApiImpl and returns
 * the intermediate code "ok.1". Several methods pass the server's own result string through as
 * resultCode, and the download URL and cookie are taken from CookieHolder rather than from the
 * response.
 */
package com.selledor.commondisk.response;

import android.content.Intent;

import com.selledor.commondisk.net.CookieHolder;
import com.selledor.commondisk.c.cloud.DiskApiHolder;
import com.selledor.commondisk.c.cloud.KuaipanApiImpl;
import com.selledor.commondisk.util.PrefsUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class JinShanParser extends DiskParser {

    @Override
    public Intent parseLogin(String response) {
        Intent intent = new Intent();
        // The body is ignored once the cookie contains "_et=".
        if (CookieHolder.cookie.contains("_et=")) {
            intent.putExtra("resultCode", "ok");
            intent.putExtra("resultMsg", "登录成功");
            PrefsUtil.putPref("JinShanApiCookies", CookieHolder.cookie);
        } else {
            String runRes = "";
            String msg = "";
            // Any body containing "ok" anywhere counts; openHome is then called on the
            // DiskApiHolder instance, which must be a KuaipanApiImpl. Without "ok", resultCode is
            // empty rather than "fail".
            if (response.contains("ok")) {
                ((KuaipanApiImpl) DiskApiHolder.getInstance()).openHome();
                runRes = "ok.1";
            } else {
                msg = "登录失败";
            }
            intent.putExtra("resultCode", runRes);
            intent.putExtra("resultMsg", msg);
        }
        return intent;
    }

    @Override
    public List parseList(String response) {
        List list = new ArrayList();
        try {
            // Entries sit under xLive.file; each must have modTime, name, fileId, type and size,
            // or the exception ends parsing and only the entries added so far are returned.
            JSONArray array = new JSONObject(response).getJSONObject("xLive").getJSONArray("file");
            List fileList = new ArrayList();
            for (int i = 0; i < array.length(); i++) {
                String type = array.getJSONObject(i).getString("type");
                Intent intent = new Intent();
                intent.putExtra("modTime", array.getJSONObject(i).getString("modTime"));
                intent.putExtra("name", array.getJSONObject(i).getString("name"));
                intent.putExtra("fileId", array.getJSONObject(i).getString("fileId"));
                // type is passed through unchanged; only "file" goes into the file group, so
                // folders and any other type are listed first, each group keeping server order.
                intent.putExtra("type", type);
                intent.putExtra("size", array.getJSONObject(i).getString("size"));
                //重新排序所需
                if (type.equals("file")) {
                    fileList.add(intent);
                } else {
                    list.add(intent);
                }
            }
            list.addAll(fileList);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return list;
    }

    @Override
    public Intent parseCreateFolder(String response) {
        String runRes = "";
        String msg = "操作失败";
        Intent intent = new Intent();

        try {
            JSONObject jb = new JSONObject(response);
            // resultCode is the server's xLive_attr.result as given, e.g. "targetExist" stays
            // "targetExist" and gets its own message; if parsing fails it stays empty.
            runRes = jb.getJSONObject("xLive_attr").getString("result");
            msg = runRes.equals("ok") ? "创建成功" : (runRes.equals("targetExist") ? "文件夹已存在" : "操作失败");

            // fileId is read from xLive, while size and modTime are set to "-1" because neither is
            // read from the response.
            intent.putExtra("fileId", jb.getJSONObject("xLive").getString("fileId"));
            intent.putExtra("type", "folder");
            intent.putExtra("size", "-1");
            intent.putExtra("modTime", "-1");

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
        String msg;
        Intent intent = new Intent();
        try {
            // The body is a top-level JSON array with one result per fileId; okIds collects the
            // ids whose result is "ok", e.g. "12,15,".
            JSONArray array = new JSONArray(response);
            String okIds = "";
            for (int i = 0; i < array.length(); i++) {
                JSONObject ret = array.getJSONObject(i);
                String fileId = ret.getString("fileId");
                if (ret.getString("result").equals("ok")) {
                    okIds += fileId + ",";
                }
            }
            intent.putExtra("okIds", okIds);
            // At least one successful id makes the whole call "ok", even if others failed.
            if (okIds.length() > 0) {
                runRes = "ok";
                msg = "删除成功";
            } else {
                runRes = "fail";
                msg = "删除失败";
            }
        } catch (Exception e) {
            e.printStackTrace();
            // msg is assigned on every path so that Java's definite-assignment rule accepts its
            // use below.
            msg = "删除失败";
        }
        intent.putExtra("resultCode", runRes);
        intent.putExtra("resultMsg", msg);
        return intent;
    }

    @Override
    public Intent parseRename(String response) {
        String msg = "重命名失败";
        Intent intent = new Intent();

        try {
            JSONObject jb = new JSONObject(response);
            // resultCode is the server's result string as given; when the body is not JSON or has
            // no result, neither resultCode nor resultMsg is set.
            String runRes = jb.getString("result");
            msg = runRes.equals("ok") ? "重命名成功" : (runRes.equals("targetNotExist") ? "文件不存在" : "重命名失败");
            intent.putExtra("resultCode", runRes);
            intent.putExtra("resultMsg", msg);
            // The newFile fields are read after the result is stored, so a response without
            // newFile still carries its result and message.
            JSONObject newFile = jb.getJSONObject("newFile");
            intent.putExtra("fileId", newFile.getString("fileId"));
            intent.putExtra("modTime", newFile.getString("modTime"));
            intent.putExtra("name", newFile.getString("name"));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return intent;
    }

    @Override
    public Intent parseDownloadUrl(String response) {

        Intent intent = new Intent();
        try {
            // downUrl and cookie are copied from CookieHolder, not from the response, and
            // resultCode is "ok" even if copying throws.
            intent.putExtra("downUrl", CookieHolder.url);
            intent.putExtra("cookie", CookieHolder.cookie);
        } catch (Exception e) {
            e.printStackTrace();
        }
        intent.putExtra("resultCode", "ok");
        intent.putExtra("resultMsg", "");
        return intent;
    }

    @Override
    public Intent parseAck(String response) {
        Intent intent = new Intent();
        try {
            // Reports success; the response is not read.
            intent.putExtra("resultCode", "ok");
            intent.putExtra("resultMsg", "");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return intent;
    }

    @Override
    public Intent parseUploadToken(String response) {
        String runRes = "";
        Intent intent = new Intent();
        try {
            // A body containing "ok" anywhere counts as success; otherwise resultCode is empty.
            if (response.contains("ok")) {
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
    public Intent parseCheckResult(String response) {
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
