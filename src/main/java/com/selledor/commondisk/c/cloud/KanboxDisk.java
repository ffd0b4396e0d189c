/*
 * Drives a path-addressed remote disk over cookie-authenticated form posts to one getdata.php
 * endpoint. Each call passes a numeric request code to HttpHelper or straight to the inherited
 * listener, so results can be told apart. Entries are addressed as "path:type" strings, with type
 * "0" marking a directory, and a bare "0" stands for the root "/". login stores the cookie string
 * that every other call sends. Uploads and download links first check a stored token and otherwise
 * fetch the file page; the upload itself then runs in KanboxUploadTask.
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

public class KanboxDisk extends KuaipanApi {

    /**
     * Static and set by getDownloadLink, so gcid and encodedName hold the values of the last file
     * asked for, shared across instances.
     */
    public static String gcid = "";
    public static String encodedName = "";

    @Override
    public void uploadFile(File file, TransferListener listener, String... parentPath) {
        super.uploadFile(file, listener,parentPath);
        // A null parent means the root; otherwise the type suffix is dropped, e.g. "/docs:0"
        // becomes "/docs".
        String path = parentPath[0] == null ? "/" : parentPath[0].split(":")[0];
        new KanboxUploadTask(this, file, path, listener).execute();
    }

    @Override
    public void prepareUpload(File file, String... parentKey) {
        super.prepareUpload(file, parentKey);
        // With a token already stored, the result is reported at once under code 8, the same code
        // the page fetch uses, so the listener handles both branches alike.
        if (PrefsUtil.getPref("KupanApiToken").length() > 0) {
            listener.onTaskResult(8, "", "");
        } else {
            Map<String, String> header = new HashMap<String, String>();
            header.put("Cookie", PrefsUtil.getPref("KupanApiCookies"));
            HttpHelper.request(8, "http://www.kanbox.com/file/", listener, header);
        }
    }

    @Override
    public void listFiles(String directoryPath, int ignore) {
        Map<String, String> header = new HashMap<String, String>();
        header.put("Content-Type", "application/x-www-form-urlencoded");
        header.put("Cookie", PrefsUtil.getPref("KupanApiCookies"));
        // The root marker "0" becomes "/" and a key such as "/docs:0" becomes "/docs" before it is
        // URL-encoded into the form body.
        directoryPath = directoryPath.equals("0") ? "/" : directoryPath.split(":")[0];
        HttpHelper.request(1, "http://www.kanbox.com/interface/file/getdata.php", "act=list&path=" + URLEncoder.encode(directoryPath) + "&sortby=name&order=asc&status=normal", listener, header);
    }

    @Override
    public void createDirectory(String parentPath, String directoryName) {
        Map<String, String> header = new HashMap<String, String>();
        header.put("Content-Type", "application/x-www-form-urlencoded");
        header.put("Cookie", PrefsUtil.getPref("KupanApiCookies"));
        HttpHelper.request(2, "http://www.kanbox.com/interface/file/getdata.php", "act=newFolder&name=" + URLEncoder.encode(directoryName) + "&parentpath=" + URLEncoder.encode(parentPath.equals("0") ? "/" : parentPath.split(":")[0]), listener, header);

    }

    @Override
    public void login(String u, String p, String... cookies) {
        // Only cookies[0] is kept and u and p are not used; CookieHolder.cookie is emptied so that
        // no earlier session's value remains there.
        CookieHolder.cookie = "";
        PrefsUtil.putPref("KupanApiCookies", cookies[0]);
    }

    @Override
    public void deleteFiles(String parentPath, List keyList) {
        Map<String, String> header = new HashMap<String, String>();
        header.put("Content-Type", "application/x-www-form-urlencoded");
        header.put("Cookie", PrefsUtil.getPref("KupanApiCookies"));
        String postData = "";
        for (int i = 0; i < keyList.size(); i++) {
            // Every key must contain a colon, or pathAndType[1] throws before any request is sent.
            String pathAndType[] = ((String) keyList.get(i)).split(":");   // path:类型，“0”表示目录
            // The directory flag inverts the type: type "0" sends ifDir=1 and any other type sends
            // 0. For example, "/docs:0" at index 0 adds "&path[0][ifDir]=1&path[0][path]=%2Fdocs".
            postData += "&path[" + i + "][ifDir]=" + (pathAndType[1].equals("0") ? "1" : "0") + "&path[" + i + "][path]=" + URLEncoder.encode(pathAndType[0]);
        }
        String delType = "1";
        HttpHelper.request(3, "http://www.kanbox.com/interface/file/getdata.php", "act=del&delType=" + delType + postData, listener, header);
    }

    @Override
    public void getDownloadLink(String fileKey, String... fileName) {
        // Takes the second segment, so fileKey must contain a colon.
        gcid = fileKey.split(":")[1];
        encodedName = URLEncoder.encode(fileName[0]);
        // Mirrors prepareUpload, but with code 5.
        if (PrefsUtil.getPref("KupanApiToken").length() > 0) {
            listener.onTaskResult(5, "", "");
        } else {
            Map<String, String> header = new HashMap<String, String>();
            header.put("Cookie", PrefsUtil.getPref("KupanApiCookies"));
            HttpHelper.request(5, "http://www.kanbox.com/file/", listener, header);
        }
    }

    @Override
    public void commit(String... params) {
        super.commit(params);
        // Code 9 is signalled right after the inherited commit, with no request of its own.
        listener.onTaskResult(9, "", "");
    }

    @Override
    public void rename(String path, String newName) {
        String postData;
        Map<String, String> header = new HashMap<String, String>();
        header.put("Content-Type", "application/x-www-form-urlencoded");
        header.put("Cookie", PrefsUtil.getPref("KupanApiCookies"));
        String[] infos = path.split(":");
        // Uses the same inversion as deleteFiles: a type of "0" is sent as ifDir=1.
        postData = "act=rename&path[path]=" + URLEncoder.encode(infos[0]) + "&path[ifDir]=" + (infos[1].equals("0") ? "1" : "0") + "&newname=" + URLEncoder.encode(newName);
        HttpHelper.request(4, "http://www.kanbox.com/interface/file/getdata.php", postData, listener, header);

    }

}
