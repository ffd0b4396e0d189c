/*
 * Converts one disk service's replies into Intents that carry "resultCode" and "resultMsg" extras,
 * plus item fields for listing, folder creation and rename. Success is recognised in different
 * ways: by the presence of a token at login, by the error code "60" in several replies, and by an
 * exact "{}" body on delete. Parsing exceptions are caught and printed, and the method then
 * returns whatever defaults or partial extras it had set. A successful login stores the access
 * token and CookieHolder's cookie in preferences.
 */
package com.selledor.commondisk.response;

import android.content.Intent;

import com.selledor.commondisk.net.CookieHolder;

import com.selledor.commondisk.util.PrefsUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class TaobaoResponseParser
extends DiskParser
{
    @Override
    public Intent parseLogin(String response)
    {
        Intent intent = new Intent();
        // The defaults stand when the reply is not JSON.
        String resultCode = "fail";
        String resultMsg = "登录失败";
        try
        {
            JSONObject json = new JSONObject(response);
            // Success depends only on whether "access_token" is present, not on its value.
            if (json.has("access_token"))
            {
                resultCode = "ok";
                resultMsg = "登录成功";
            }
            else
            {
                resultCode = "fail";
                resultMsg = "登录失败";
            }
            // If the token is absent, getString throws here, so neither the token nor the cookie
            // is saved, and the result stays "fail".
            PrefsUtil.putPref("TaoypApiToken", json.getString("access_token"));
            PrefsUtil.putPref("TaoypApiCookies", CookieHolder.cookie);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        intent.putExtra("resultCode", resultCode);
        intent.putExtra("resultMsg", resultMsg);
        return intent;
    }

    @Override
    public List parseList(String response)
    {
        // Folders are added before files, so they lead the list; either array may be missing. An
        // entry lacking a field throws and ends the listing, keeping the entries already added.
        List list = new ArrayList();
        try
        {
            JSONObject json = new JSONObject(response);
            if (json.has("dirs"))
            {
                JSONArray dirs = json.getJSONArray("dirs");
                for (int i = 0; i < dirs.length(); i++)
                {
                    JSONObject dir = dirs.getJSONObject(i);
                    Intent intent = new Intent();
                    intent.putExtra("modTime", dir.getString("modifyTime"));
                    intent.putExtra("name", dir.getString("name"));
                    intent.putExtra("fileId", dir.getString("id"));
                    intent.putExtra("type", "folder");
                    intent.putExtra("size", "-1");
                    list.add(intent);
                }
            }
            if (json.has("files"))
            {
                JSONArray files = json.getJSONArray("files");
                for (int i = 0; i < files.length(); i++)
                {
                    JSONObject file = files.getJSONObject(i);
                    Intent intent = new Intent();
                    intent.putExtra("modTime", file.getString("modifyTime"));
                    // The display name is rebuilt from its parts; for example, "report" and "pdf"
                    // give "report.pdf", and an empty extension leaves a trailing dot.
                    intent.putExtra("name", file.getString("fileName") + "." + file.getString("extension"));
                    intent.putExtra("fileId", file.getString("id"));
                    intent.putExtra("type", "file");
                    intent.putExtra("size", file.getString("size"));
                    list.add(intent);
                }
                // Returning here yields the same list as falling through to the end.
                return list;
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return list;
    }

    @Override
    public Intent parseCreateFolder(String response)
    {
        Intent intent = new Intent();
        String resultCode = "";
        String resultMsg = "创建失败";
        try
        {
            JSONObject json = new JSONObject(response);
            // "60" marks success and "20114" a name that already exists; any other code gets the
            // generic failure message and is returned as the resultCode.
            resultCode = json.getString("errorCode");
            if (resultCode.equals("60"))
            {
                resultMsg = "创建成功";
                resultCode = "ok";
            }
            else if (resultCode.equals("20114"))
            {
                resultMsg = "名称已经存在，请输入一个新名字";
            }
            else
            {
                resultMsg = "创建失败";
            }
            // "id" is read after the code is settled, so if it is missing the code and message are
            // still returned, just without folder extras.
            intent.putExtra("fileId", json.getString("id"));
            intent.putExtra("type", "folder");
            intent.putExtra("size", "-1");
            intent.putExtra("modTime", "-1");
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        intent.putExtra("resultCode", resultCode);
        intent.putExtra("resultMsg", resultMsg);
        return intent;
    }

    @Override
    public Intent parseDelete(String response)
    {
        Intent intent = new Intent();
        String resultCode = "fail";
        String resultMsg = "删除失败";
        try
        {
            // The whole trimmed body must be exactly "{}". For example, " {}\n" counts as success,
            // but "{ }" or any object with fields does not.
            if (response.trim().equals("{}"))
            {
                resultMsg = "删除成功";
                resultCode = "ok";
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        intent.putExtra("resultCode", resultCode);
        intent.putExtra("resultMsg", resultMsg);
        return intent;
    }

    @Override
    public Intent parseRename(String response)
    {
        Intent intent = new Intent();
        String resultCode = "";
        String resultMsg = "重命名失败";
        try
        {
            JSONObject json = new JSONObject(response);
            // "60" marks success and "20111" a resource that was not found; other codes get the
            // generic failure message.
            resultCode = json.getString("errorCode");
            if (resultCode.equals("60"))
            {
                resultMsg = "重命名成功";
                resultCode = "ok";
            }
            else if (resultCode.equals("20111"))
            {
                resultMsg = "未找到对应的资源";
            }
            else
            {
                resultMsg = "重命名失败";
            }
            // The name and time are copied only when both fields exist; if they are missing, the
            // code and message already set are kept.
            intent.putExtra("name", json.getString("name"));
            intent.putExtra("modTime", json.getString("modifyTime"));
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        intent.putExtra("resultCode", resultCode);
        intent.putExtra("resultMsg", resultMsg);
        return intent;
    }

    @Override
    public Intent parseDownloadUrl(String response)
    {
        Intent intent = new Intent();
        try
        {
            // The "value" field is appended as a token to a fixed download service address; if it
            // is missing, "downUrl" is not set.
            intent.putExtra("downUrl", "http://yunpan.taobao.com/downloadService.do?token=" + new JSONObject(response).getString("value"));
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        // The code is empty whether or not the address was built, so only the presence of
        // "downUrl" tells the two outcomes apart.
        intent.putExtra("resultCode", "");
        intent.putExtra("resultMsg", "");
        return intent;
    }

    @Override
    public Intent parseAck(String response)
    {
        Intent intent = new Intent();
        // No parsing takes place, and "ok" is always returned.
        intent.putExtra("resultCode", "ok");
        intent.putExtra("resultMsg", "");
        return intent;
    }

    @Override
    public Intent parseUploadToken(String response)
    {
        Intent intent = new Intent();
        String resultCode = "";
        try
        {
            // The reply's own "resultCode" field must equal "60"; anything else, or an unparsable
            // reply, leaves an empty code.
            if (new JSONObject(response).getString("resultCode").equals("60")) {
                resultCode = "ok";
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        intent.putExtra("resultCode", resultCode);
        intent.putExtra("resultMsg", "");
        return intent;
    }

    @Override
    public Intent parseCheckResult(String response)
    {
        Intent intent = new Intent();
        // The reply is ignored, and the check always reports "ok".
        intent.putExtra("resultCode", "ok");
        intent.putExtra("resultMsg", "");
        return intent;
    }
}
