/*
 * Parses one disk service's replies into result Intents. Login is a multi-step exchange: the
 * parser itself calls Cloud360Api, the instance held by DiskApiHolder, to submit the login, load
 * the login page or fetch a captcha, and it returns the intermediate codes "ok.1" and "ok.2" so
 * callers can tell the steps apart. Other replies are JSON objects whose "errno" equals "0" on
 * success, with "errmsg" carrying the failure text. Login writes the cookie, token and qid to
 * preferences, download replies attach the stored cookie, and the acknowledgment reply sets the
 * static Cloud360Api.token.
 */
package com.selledor.commondisk.response;

import android.content.Intent;

import com.selledor.commondisk.c.cloud.Cloud360Api;
import com.selledor.commondisk.c.cloud.DiskApiHolder;
import com.selledor.commondisk.net.CookieHolder;

import com.selledor.commondisk.util.PrefsUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class Wp360ResponseParser
  extends DiskParser
{
  @Override
  public Intent parseLogin(String response)
  {
    Intent intent = new Intent();
    // This default code is kept only on the third path, when the reply cannot be parsed.
    String resultCode = "faile";
    String resultMsg = "登录失败";
    // An empty reply is taken to mean the login finished through cookies alone.
    if (response.length() == 0)
    {
      intent.putExtra("resultCode", "ok");
      intent.putExtra("resultMsg", "登录成功");
      PrefsUtil.putPref("Wp360ApiCookies", CookieHolder.cookie);
      // Take the token value out of the stored cookie string
      String[] cookieParts = CookieHolder.cookie.split(";");
      String token = "";
      // Example: "a=1;token=abc;b=2" splits into "a=1", "token=abc" and "b=2", giving "abc". A
      // part with a leading space, as in "; token=abc", does not match, and the token stays empty.
      for (int i = 0; i < cookieParts.length; i++)
      {
        if (cookieParts[i].startsWith("token="))
        {
          token = cookieParts[i].replace("token=", "");
          break;
        }
      }
      // An empty token is stored when no cookie part matches.
      PrefsUtil.putPref("Wp360ApiToken", token);
      return intent;
    }
    if (response.contains("login.setSigCallback"))
    {
      // This takes the text from the last ':' up to the last '"', then removes ':"'. Example:
      // ...:"abc" becomes :"abc, which becomes abc.
      String token = response.substring(response.lastIndexOf(":"), response.lastIndexOf("\"")).replace(":\"", "");
      intent.putExtra("resultCode", "ok.1");
      intent.putExtra("resultMsg", "");
      // "ok.1" marks the middle step. The held API instance is then cast to Cloud360Api to submit
      // the login, and a holder of another type would throw, uncaught here.
      PrefsUtil.putPref("Wp360ApiToken", token);
      ((Cloud360Api) DiskApiHolder.getInstance()).submitLogin();
    }
    else
    {
      // This stays empty when parsing fails, so no captcha is fetched in that case.
      String captchaUrl = "";
      try
      {
        // Strip the JSONP callback wrapper
        String body = response.substring(response.indexOf("(") + 1, response.lastIndexOf(")"));
        // The body is the JSONP payload between the first "(" and the last ")".
        JSONObject json = new JSONObject(body);
        // On failure, the server's "errno" and "errmsg" are returned directly as the code and the
        // message.
        resultCode = json.getString("errno");
        resultMsg = json.getString("errmsg");
        if (json.has("capturl")) {
          captchaUrl = json.getString("capturl");
        } else {
          captchaUrl = "";
        }
        // Escaped slashes are unescaped; for example, "a\/b" becomes "a/b".
        captchaUrl = captchaUrl.replace("\\", "");
        if (resultCode.equals("0"))
        {
          // Missing "userinfo" or "qid" is caught on its own, so the code stays "ok.2" even if the
          // qid is not stored.
          resultCode = "ok.2";
          try
          {
            PrefsUtil.putPref("key_Wp360ApiQid", json.getJSONObject("userinfo").getString("qid"));
            ((Cloud360Api) DiskApiHolder.getInstance()).loadLoginPage();
          }
          catch (Exception e)
          {
            e.printStackTrace();
          }
          // The message is cleared only on success.
          resultMsg = "";
        }
      }
      catch (Exception e)
      {
        e.printStackTrace();
      }
      intent.putExtra("resultCode", resultCode);
      intent.putExtra("resultMsg", resultMsg);
      // A captcha is fetched whenever "capturl" is present, even alongside a success code.
      if (captchaUrl.length() > 0) {
        ((Cloud360Api) DiskApiHolder.getInstance()).fetchCaptcha(captchaUrl);
      }
    }
    return intent;
  }
  
  @Override
  public List parseList(String response)
  {
    List list = new ArrayList();
    try
    {
      // A reply without "data", or an entry missing "mtime" or "oriName", ends the listing and
      // keeps the entries already added.
      JSONArray data = new JSONObject(response).getJSONArray("data");
      for (int i = 0; i < data.length(); i++)
      {
        JSONObject item = data.getJSONObject(i);
        // Entries without "path" are skipped, since the path serves as the id.
        if (item.has("path"))
        {
          Intent intent = new Intent();
          intent.putExtra("modTime", item.getString("mtime"));
          intent.putExtra("name", item.getString("oriName"));
          intent.putExtra("fileId", item.getString("path"));
          // Only the presence of "isDir" is checked, not its value.
          intent.putExtra("type", item.has("isDir") ? "folder" : "file");
          // Entries without "oriSize" get "-1".
          intent.putExtra("size", item.has("oriSize") ? item.getString("oriSize") : "-1");
          list.add(intent);
        }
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
    String resultCode = "fail";
    // A message is set in every branch and in the catch, so null is never returned.
    String resultMsg = null;
    try
    {
      JSONObject json = new JSONObject(response);
      if (!json.getString("errno").equals("0"))
      {
        resultMsg = json.getString("errmsg");
      }
      else
      {
        resultMsg = "创建成功";
        resultCode = "ok";
        // "gcid" is set to "/" only on success.
        intent.putExtra("gcid", "/");
      }
    }
    catch (Exception e)
    {
      resultMsg = "创建失败";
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
      // Any errno other than "0" yields "fail" with the server's "errmsg".
      if (json.getString("errno").equals("0"))
      {
        resultMsg = "删除成功";
        resultCode = "ok";
      }
      else
      {
        resultCode = "fail";
        resultMsg = json.getString("errmsg");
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
      if (json.getString("errno").equals("0"))
      {
        resultMsg = "重命名成功";
        resultCode = "ok";
        // As with folder creation, "gcid" is set to "/" only on success.
        intent.putExtra("gcid", "/");
      }
      else
      {
        resultCode = "fail";
        resultMsg = json.getString("errmsg");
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
  public Intent parseDownloadUrl(String response)
  {
    Intent intent = new Intent();
    String resultCode = "";
    String resultMsg = "下载失败";
    try
    {
      JSONObject json = new JSONObject(response);
      if (json.getString("errno").equals("0"))
      {
        resultMsg = "";
        resultCode = "ok";
        // Backslashes are removed so that escaped slashes in the address become plain ones.
        intent.putExtra("downUrl", json.getJSONObject("data").getString("download_url").replace("\\", ""));
      }
      else
      {
        resultCode = "fail";
        resultMsg = json.getString("errmsg");
      }
      // The cookie saved at login is attached whenever the JSON parsed, whatever the errno.
      intent.putExtra("cookie", PrefsUtil.getPref("Wp360ApiCookies"));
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
  public Intent parseAck(String response)
  {
    Intent intent = new Intent();
    String resultCode = "";
    try
    {
      JSONObject json = new JSONObject(response);
      if (json.getString("errno").equals("0"))
      {
        resultCode = "ok";
        // This writes a static field shared through Cloud360Api; the token is not returned in the
        // Intent.
        Cloud360Api.token = json.getJSONObject("data").getString("tk");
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
  public Intent parseUploadToken(String response)
  {
    Intent intent = new Intent();
    String resultCode = "";
    try
    {
      JSONObject json = new JSONObject(response);
      if (json.getString("errno").equals("0"))
      {
        resultCode = "ok";
        // Unlike parseAck, the "tk" value goes back in the Intent rather than into a static field.
        intent.putExtra("tk", json.getJSONObject("data").getString("tk"));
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
    String resultCode = "";
    try
    {
      // A parse failure or a non-zero errno leaves an empty code.
      if (new JSONObject(response).getString("errno").equals("0")) {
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
}
