/*
 * Turns one backend's JSON responses into result Intents and entry lists, using the same
 * resultCode/resultMsg convention as the other parsers. Login takes two stages: a JSON reply with
 * retcode "0" triggers a key-based login on the current HuaweiDiskApi, and a later empty reply
 * marks success and saves the cookie. Listing and upload-token parsing read static state on
 * HuaweiDiskApi (currentPath, fileHash), so that state must be set before the matching response is
 * parsed. Folder creation, delete, rename and check results succeed when successList is non-empty.
 */
package com.selledor.commondisk.response;

import android.content.Intent;

import com.selledor.commondisk.net.CookieHolder;
import com.selledor.commondisk.c.cloud.DiskApiHolder;
import com.selledor.commondisk.c.cloud.HuaweiDiskApi;
import com.selledor.commondisk.util.PrefsUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class HuaweiParser extends DiskParser {

    @Override
    public Intent parseLogin(String response) {
        Intent intent = new Intent();
        // An empty body marks the final login step; the cookie then held by CookieHolder is saved
        // under "HuaweiApiCookies".
        if (response.equals("")) {
            intent.putExtra("resultCode", "ok");
            intent.putExtra("resultMsg", "登录成功");
            PrefsUtil.putPref("HuaweiApiCookies", CookieHolder.cookie);
        } else {
            String runRes = "fail";
            String msg = "登录失败";
            try {
                JSONObject jb = new JSONObject(response);
                // For a non-empty body, resultCode becomes the server's retcode itself, e.g. "3"
                // stays "3"; only "0" is mapped, and a body that is not JSON keeps "fail".
                runRes = jb.getString("retcode");
                if (runRes.equals("0")) {
                    // ok.before marks an intermediate step: the key "k" is passed to loginWithKey
                    // on the DiskApiHolder instance, which must be a HuaweiDiskApi or the cast
                    // throws and is caught with the code already set.
                    runRes = "ok.before";
                    msg = "";
                    ((HuaweiDiskApi) DiskApiHolder.getInstance()).loginWithKey(jb.getString("k"));
                }
            } catch (Exception e) {
                e.printStackTrace();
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
            JSONArray array = new JSONObject(response).getJSONArray("childList");
            List fileList = new ArrayList();
            for (int i = 0; i < array.length(); i++) {
                JSONObject item = array.getJSONObject(i);
                Intent intent = new Intent();
                intent.putExtra("modTime", item.getString("modifyTime"));
                intent.putExtra("name", item.getString("name"));
                // The response carries no id, so fileId is built from HuaweiDiskApi.currentPath,
                // e.g. "/photos" and "a.jpg" give "/photos/a.jpg".
                intent.putExtra("fileId", HuaweiDiskApi.currentPath + "/" + item.getString("name"));
                // Only the type "File" maps to file; every other type becomes a folder.
                String type = item.getString("type").equals("File") ? "file" : "folder";
                intent.putExtra("type", type);
                intent.putExtra("size", item.has("size") ? item.getString("size") : "-1");
                // isSystem is true whenever dbank_systemType is present, whatever its value;
                // downUrl is empty when the entry has no url.
                intent.putExtra("isSystem", item.has("dbank_systemType"));
                intent.putExtra("downUrl", item.has("url") ? item.getString("url") : "");
                //重新排序所需
                if (type.equals("file")) {
                    fileList.add(intent);
                } else {
                    list.add(intent);
                }
            }
            // Folders come first in server order, followed by files in server order.
            list.addAll(fileList);
        } catch (Exception e) {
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
            // successList decides the result; when it is empty, getJSONObject(0) below throws, so
            // no entry extras are added.
            if (jb.getJSONArray("successList").length() > 0) {
                msg = "创建成功";
                runRes = "ok";
            } else {
                msg = "创建失败";
                runRes = "fail";
            }

            // fileId is the first created entry's name, not a path, and modTime is set to "-1"
            // because none is read here.
            intent.putExtra("fileId", jb.getJSONArray("successList").getJSONObject(0).getString("name"));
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
        String msg = "删除失败";
        Intent intent = new Intent();

        try {
            if (new JSONObject(response).getJSONArray("successList").length() > 0) {
                runRes = "ok";
                msg = "删除成功";
            }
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
            if (jb.getJSONArray("successList").length() > 0) {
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
        // Returns an Intent with no extras, so neither resultCode nor downUrl is set.
        Intent intent = new Intent();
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
            JSONObject jb = new JSONObject(response).getJSONObject("Filedata");
            // Builds a one-element JSON array string from the Filedata fields, sending path as url
            // and the current HuaweiDiskApi.fileHash as md5, so fileHash must already be set for
            // the file being uploaded.
            String tk = "[{\"name\":\"" + jb.getString("name") + "\",\"sig\":\"" + jb.getString("sig") + "\", \"type\": \"File\", \"size\": \"" + jb.getString("size")
                    + "\",\"md5\": \"" + HuaweiDiskApi.fileHash + "\",\"ts\": \"" + jb.getString("ts") + "\",\"url\": \"" + jb.getString("path")
                    + "\"}]";
            intent.putExtra("tk", tk);
            // A missing field throws before this line, leaving resultCode empty and no tk extra.
            runRes = "ok";
        } catch (Exception e) {
            e.printStackTrace();
        }
        intent.putExtra("resultCode", runRes);
        intent.putExtra("resultMsg", "");
        return intent;
    }

    @Override
    public Intent parseCheckResult(String response) {

        String runRes = "";
        Intent intent = new Intent();
        try {
            // A non-empty successList counts as success; otherwise, or on a body that is not JSON,
            // resultCode stays empty.
            if(new JSONObject(response).getJSONArray("successList").length() > 0){
                runRes = "ok";
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        intent.putExtra("resultCode", runRes);
        intent.putExtra("resultMsg", "");
        return intent;
    }

}
