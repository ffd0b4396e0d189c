/*
 * Turns raw server replies for one disk service into Android Intent objects whose string extras
 * share one result shape: "resultCode" is "ok" on success, and "resultMsg" holds a message. Each
 * parse method builds a fresh Intent and stands alone. Any parsing exception is caught and
 * printed, and the method then returns whatever defaults or partial extras it had set. Listing
 * returns one Intent per entry, carrying name, id, type, size and time. A successful login writes
 * CookieHolder's current cookie to preferences, and the acknowledgment reply fills the static
 * upload address on Cloud115Api, so these two calls change state that other code reads.
 */
package com.selledor.commondisk.response;

import android.content.Intent;

import com.selledor.commondisk.c.cloud.Cloud115Api;
import com.selledor.commondisk.net.CookieHolder;

import com.selledor.commondisk.util.PrefsUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class Pan115ResponseParser
  extends DiskParser
{
  @Override
  public Intent parseLogin(String response)
  {
    Intent intent = new Intent();
    // These defaults are returned when the reply is not JSON or has no "state" field.
    String resultMsg = "登录失败";
    String resultCode = "fail";
    try
    {
      resultCode = new JSONObject(response).getString("state");
      // "state" is compared as text, so only "true" counts as success; any other value is passed
      // back unchanged as the resultCode.
      if (resultCode.equals("true"))
      {
        resultMsg = "登录成功";
        resultCode = "ok";
        // Saves whatever CookieHolder holds at this moment, so the login request must already have
        // set it.
        PrefsUtil.putPref("Wp115ApiCookies", CookieHolder.cookie);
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
  public List parseList(String response)
  {
    // A missing field in any entry throws and ends the loop, but entries added before it are still
    // returned; a reply without "data" gives an empty list.
    List list = new ArrayList();
    try
    {
      JSONArray data = new JSONObject(response).getJSONArray("data");
      for (int i = 0; i < data.length(); i++)
      {
        JSONObject item = data.getJSONObject(i);
        String type;
        String size;
        String fileId;
        // Entries with "fid" are files, the others are folders identified by "cid"
        if (item.has("fid"))
        {
          type = "file";
          size = item.getString("s");
          fileId = item.getString("fid");
        }
        else
        {
          type = "folder";
          // Folders get size "-1" because they carry no "s" field.
          size = "-1";
          fileId = item.getString("cid");
        }
        Intent intent = new Intent();
        intent.putExtra("modTime", item.getString("t"));
        intent.putExtra("name", item.getString("n"));
        intent.putExtra("fileId", fileId);
        intent.putExtra("type", type);
        intent.putExtra("size", size);
        // "pc" is copied as-is for files and folders alike; an entry without it stops the listing
        // at that point.
        intent.putExtra("downOthers", item.getString("pc"));
        list.add(intent);
      }
      return list;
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
    // The code starts empty, so an unparsable reply returns neither "ok" nor a server state.
    String resultCode = "";
    String resultMsg = "创建失败";
    try
    {
      JSONObject json = new JSONObject(response);
      resultCode = json.getString("state");
      // The server's "error" text is read first and is replaced only on success.
      resultMsg = json.getString("error");
      if (resultCode.equals("true"))
      {
        resultMsg = "创建成功";
        resultCode = "ok";
      }
      // The folder extras are filled whenever "cid" is present, whatever "state" says.
      intent.putExtra("fileId", json.getString("cid"));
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
    String resultCode = "";
    String resultMsg = "删除失败";
    try
    {
      JSONObject json = new JSONObject(response);
      resultCode = json.getString("state");
      resultMsg = json.getString("error");
      if (resultCode.equals("true"))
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
      resultCode = json.getString("state");
      resultMsg = json.getString("error");
      if (resultCode.equals("true"))
      {
        resultMsg = "重命名成功";
        resultCode = "ok";
      }
      // The new name comes back under "file_name".
      intent.putExtra("name", json.getString("file_name"));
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
    String resultCode = "";
    try
    {
      // The link is taken from the href attribute of the returned HTML anchor
      String downUrl = response.substring(response.indexOf("<a href"), response.indexOf("target")).replaceAll("<a href=|\"", "").trim();
      // This is reached only when both markers are found; otherwise indexOf gives -1, substring
      // throws, and the code stays empty. Example: <a href="X" target="_blank"> is cut to <a
      // href="X" , and removing <a href= and the quotes, then trimming, leaves X.
      resultCode = "ok";
      intent.putExtra("downUrl", downUrl);
      // A fixed marker value is passed as "cookie" rather than the stored cookie string.
      intent.putExtra("cookie", "115disk");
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
  public Intent parseAck(String response)
  {
    Intent intent = new Intent();
    // The code starts as "ok", so a reply counts as success when the address is already set; only
    // a failed extraction sets "fail".
    String resultCode = "ok";
    try
    {
      // The upload address is parsed only while it is still empty, so later acknowledgments keep the first
      // value.
      if (Cloud115Api.uploadUrl.length() == 0)
      {
        // This takes the text between the first "(" and the last ")". Example: cb({"url":"X"})
        // becomes {"url":"X"}.
        String body = response.substring(response.indexOf("(") + 1, response.lastIndexOf(")"));
        Cloud115Api.uploadUrl = new JSONObject(body).getString("url");
      }
    }
    catch (Exception e)
    {
      e.printStackTrace();
      resultCode = "fail";
    }
    intent.putExtra("resultCode", resultCode);
    intent.putExtra("resultMsg", "");
    return intent;
  }
  
  @Override
  public Intent parseUploadToken(String response)
  {
    Intent intent = new Intent();
    String resultCode = "fail";
    try
    {
      // Success is read as a JSON boolean from "state"; a missing field leaves "fail".
      if (new JSONObject(response).getBoolean("state")) {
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
