/*
 * Drives a key-addressed remote disk through JSON requests that are URL-encoded into a query
 * string or a "data=" form field. Each request carries the stored cookie string and two values
 * derived from its skey cookie: g_tk in the URL and a token in the request header. Items are
 * colon-joined key chains, ancestors first, and each call takes the parent, grandparent and own
 * key from the end of the chain. Both derived values are cached in fields until login clears them,
 * together with the stored root key and the static keys. Listing fetches the index page while no
 * root key is stored.
 */
package com.selledor.commondisk.c.cloud;

import com.selledor.commondisk.net.CookieHolder;
import com.selledor.commondisk.net.HttpHelper;
import com.selledor.commondisk.net.TransferListener;
import com.selledor.commondisk.util.HashUtils;
import com.selledor.commondisk.util.PrefsUtil;

import java.io.File;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WeiyunDisk extends KuaipanApi {
    /**
     * Static, so these keys are shared by all instances; in this class they are only written in
     * login (reset) and, for currentDirKey, by listFiles and createDirectory.
     */
    public static String lastUploadKey = "";
    public static String lastFileKey = "";
    public static String currentDirKey = "";
    /**
     * Cached results of getToken and g_tk; an empty string means not yet computed.
     */
    private String token = "";
    private String gtk = "";

    private String g_tk() {
        // Each step computes hash = hash * 33 + ch in int arithmetic, because hash + (hash << 5)
        // is hash * 33. For skey "a" (97): 5381 * 33 + 97 = 177670.
        if (gtk.length() <= 0) {
            String skey = CookieHolder.getCookie("skey", PrefsUtil.getPref("QQApiCookies"));
            int hash = 5381;
            int num = skey.length();
            for (int i = 0; i < num; ++i) {
                hash += (hash << 5) + skey.charAt(i);
            }

            // Masking with 0x7fffffff clears the sign bit left by int overflow, so the decimal
            // string is never negative.
            gtk = String.valueOf(0x7fffffff & hash);
            return gtk;
        } else {
            return gtk;
        }
    }

    /**
     * 拆分key
     *
     * @param key 211111:255555:277777
     * @return 按“:”拆分后的各层key
     */
    private String[] splitKey(String key) {
        // A key with no colon yields a one-element array, so callers that index length - 2 or
        // length - 3 throw on such keys.
        return key.split(":");
    }

    private String getToken() {
        if (token.length() <= 0) {
            // Also reads the skey cookie, but builds the token differently from g_tk: each entry
            // uses only the previous character as seed, not a running hash.
            String pskey = CookieHolder.getCookie("skey", PrefsUtil.getPref("QQApiCookies"));
            int i;
            List<String> t = new ArrayList<>();
            // A fixed first entry, equal to 5381 << 5.
            t.add(String.valueOf(172192));
            //以上为固定字符串

            int seed = 5381;//初始值
            int len = pskey.length();
            for (i = 0; i < len; i++) {
                char ch = pskey.charAt(i);
                // For skey "ab" the entries are "172192", "172289" (172192 + 97) and "3202" ((97
                // << 5) + 98), joined as "1721921722893202" before the salt is appended.
                t.add(String.valueOf((seed << 5) + ch));
                seed = ch;
            }
            String sign = "";
            for (i = 0; i < t.size(); i++) {
                sign += t.get(i);
            }
            sign += "YOUR_TOKEN_SALT";
            sign = HashUtils.md5(sign);
            int count = sign.length();
            // The hash string is left-padded with zeros until it is 32 characters long; a string
            // that is already 32 or longer is left as is.
            while (count < 32) {
                sign = "0" + sign;
                count++;
            }
            //MD5加密
            token = sign;
            return token;
        } else {
            return token;
        }
    }

    @Override
    public void uploadFile(File file, TransferListener listener, String... parentPath) {
        super.uploadFile(file, listener, parentPath);
        String key = (parentPath[0] == null) ? null : parentPath[0];
        // Only the file and listener go to FtnUploadTask; the parent key reaches only the
        // inherited uploadFile.
        new FtnUploadTask(file, listener).execute(new String[0]);
    }

    @Override
    public void prepareUpload(File file, String... parentKey) {
        super.prepareUpload(file, parentKey);
        // A null parent falls back to the stored root key. The chain needs at least two segments:
        // "211111:255555:277777" gives ppdir_key 255555 and pdir_key 277777.
        String key = parentKey[0] == null ? PrefsUtil.getPref("key_QQApiRootKey") : parentKey[0];
        String[] keys = splitKey(key);
        String json = "{\"req_header\":{\"cmd\":\"upload\"," +
                "\"main_v\":11,\"proto_ver\":10006," +
                "\"sub_v\":1,\"encrypt\":0," +
                "\"msg_seq\":1,\"source\":YOUR_APP_ID," +
                "\"appid\":YOUR_APP_ID,\"client_ip\":\"127.0.0.1\"," +
                "\"token\":\"" + getToken() + "\"}," +
                "\"req_body\":{\"ppdir_key\":\"" + keys[keys.length - 2]
                + "\",\"pdir_key\":\"" + keys[keys.length - 1] +

                "\",\"upload_type\":1,\"file_md5\":\"\", \"file_sha\": \"\",\"file_size\": "
                + file.length() + ", \"file_attr\":{\"file_name\":\"" + file.getName() + "\"}," +

                "\"file_name\":\"" + file.getName() + "\"}}";
        // The JSON travels URL-encoded in the query string, alongside g_tk, under request code 8.
        String url = "http://pre.cgi.weiyun.com/uploadv2.fcg?cmd=upload&g_tk=" + g_tk() + "&data=" + URLEncoder.encode(json);
        Map<String, String> header = new HashMap<String, String>();
        header.put("Cookie", PrefsUtil.getPref("QQApiCookies"));
        HttpHelper.request(8, url, listener, header);
    }

    @Override
    public void listFiles(String directoryKey, int ignore) {
        // While no root key is stored, the index page is fetched instead, under the same code 1 as
        // a real listing.
        if (PrefsUtil.getPref("key_QQApiRootKey").length() == 0) {
            Map<String, String> header = new HashMap<String, String>();
            header.put("Cookie", PrefsUtil.getPref("QQApiCookies"));
            HttpHelper.request(1, "http://www.weiyun.com/disk/index.html", listener, header);
        } else {
            // "0" stands for the stored root key, and the resolved key is remembered in
            // currentDirKey.
            directoryKey = directoryKey.equals("0") ? PrefsUtil.getPref("key_QQApiRootKey") : directoryKey;
            currentDirKey = directoryKey;
            String[] keys = splitKey(directoryKey);
            String key = keys[keys.length - 1];
            // A last segment of "0" asks for the root directory instead of a dir_key. Only entries
            // from offset 0, up to 1000 of them, are requested.
            String json = "{\"req_header\":{\"cmd\":\"get_dir_list\",\"appid\":YOUR_APP_ID},\"req_body\":{\"get_type\":0,\"offset\":0,\"count\":1000,\"sort\":2,\"reverse\":false," + (key.equals("0") ? "\"get_root_dir\":true" : "\"dir_key\":\"" + key + "\"") + ",\"get_virtual_dir\":false}}";
            String url = "http://disk.cgi.weiyun.com/list.fcg?cmd=get_dir_list&data=" + URLEncoder.encode(json) + "&g_tk=" + g_tk();
            Map<String, String> header = new HashMap<String, String>();
            header.put("Cookie", PrefsUtil.getPref("QQApiCookies"));
            HttpHelper.request(1, url, listener, header);
        }

    }

    @Override
    public void createDirectory(String parentKey, String directoryName) {
        String url = "http://web.cgi.weiyun.com/wy_web_jsonp.fcg?cmd=dir_create&g_tk=" + g_tk() + "&callback=json";
        Map<String, String> header = new HashMap<String, String>();
        header.put("Content-Type", "application/x-www-form-urlencoded");
        header.put("Cookie", PrefsUtil.getPref("QQApiCookies"));
        // Uses the same root substitution as listFiles; the chain needs at least two segments for
        // ppdir_key and pdir_key.
        parentKey = parentKey.equals("0") ? PrefsUtil.getPref("key_QQApiRootKey") : parentKey;
        currentDirKey = parentKey;
        String[] keys = splitKey(parentKey);

        String json = "{\"req_header\":{\"cmd\":\"dir_create\"," +
                "\"main_v\":11,\"proto_ver\":10006," +
                "\"sub_v\":1,\"encrypt\":0," +
                "\"msg_seq\":1,\"source\":YOUR_APP_ID," +
                "\"appid\":YOUR_APP_ID,\"client_ip\":\"127.0.0.1\"," +
                "\"token\":\"" + getToken() + "\"}," +
                "\"req_body\":{\"ppdir_key\":\"" + keys[keys.length - 2]
                + "\",\"pdir_key\":\"" + keys[keys.length - 1] +
                "\",\"dir_attr\":{\"dir_name\":\"" + jsonEscape(directoryName) +
                "\",\"dir_note\":\"\"}}}";

        // Unlike prepareUpload and listFiles, the JSON goes in a POST form body as data=..., with
        // g_tk and callback in the URL.
        HttpHelper.request(2, url, "data=" + URLEncoder.encode(json), listener, header);
    }

    @Override
    public void login(String u, String p, String... cookies) {
        // Clears every cached and stored value derived from the previous session, so g_tk, the
        // token and the root key are rebuilt from the new cookie.
        CookieHolder.cookie = "";
        PrefsUtil.putPref("key_QQApiRootKey", "");
        lastFileKey = "";
        currentDirKey = "";
        lastUploadKey = "";
        token = "";
        gtk = "";

        PrefsUtil.putPref("QQApiCookies", cookies[0]);
    }

    @Override
    public void deleteFiles(String parentKey, List keyList) {
        String url = "http://web.cgi.weiyun.com/wy_web_jsonp.fcg?cmd=batch_file_delete&g_tk=" + g_tk() + "&callback=json";
        Map<String, String> header = new HashMap<String, String>();
        header.put("Content-Type", "application/x-www-form-urlencoded");
        header.put("Cookie", PrefsUtil.getPref("QQApiCookies"));
        String fdata = "";
        //删除文件
        String ddata = "";
        //删除文件夹
        for (int i = 0; i < keyList.size(); i++) {
            String[] keys = splitKey((String) (keyList.get(i)));
            String s = keys[keys.length - 1];
            // A last segment containing "-" is treated as a file id and anything else as a folder
            // key; either way the chain needs at least three segments.
            if (s.contains("-")) {
                fdata += "{\"ppdir_key\":\"" + keys[keys.length - 3] +
                        "\"," +
                        "\"pdir_key\":\"" + keys[keys.length - 2] +
                        "\"," +
                        "\"file_id\":\"" + keys[keys.length - 1] +
                        "\"," +
                        "\"file_ver\":\"\"," +
                        "\"file_name\":\"\"" +
                        "},";
            } else {
                ddata += "{\"ppdir_key\":\"" + keys[keys.length - 3] +
                        "\"," +
                        "\"pdir_key\":\"" + keys[keys.length - 2] +
                        "\"," +
                        "\"dir_key\":\"" + keys[keys.length - 1] +
                        "\"," +
                        "\"flag\":1," +
                        "\"dir_name\":\"\"" +
                        "},";
            }
        }
        // The trailing comma is dropped so the JSON array stays valid; with no files selected the
        // array is sent empty.
        if (fdata.contains(",")) {
            fdata = fdata.substring(0, fdata.length() - 1);
        }

        String json = "{\"req_header\":{\"cmd\":\"batch_file_delete\"," +
                "\"main_v\":11,\"proto_ver\":10006," +
                "\"sub_v\":1,\"encrypt\":0," +
                "\"msg_seq\":1,\"source\":YOUR_APP_ID," +
                "\"appid\":YOUR_APP_ID,\"client_ip\":\"127.0.0.1\"," +
                "\"token\":\"" + getToken() + "\"}," +
                "\"req_body\":{\"del_files\":[" + fdata + "]}}";
        String alldata = "";
        alldata += "data=" + URLEncoder.encode(json);
        // If any folders were selected, the file request goes out under code 103 and deleteFolders
        // follows under code 3. Without folders, the file request alone uses 3.
        if (ddata.length() > 0) {
            HttpHelper.request(103, url, alldata, listener, header);
            deleteFolders(parentKey, keyList);
        } else {
            HttpHelper.request(3, url, alldata, listener, header);
        }
    }

    @Override
    public void getDownloadLink(String fileKey, String... fileName) {
        String[] keys = splitKey(fileKey);
        // fid is the last segment and pdir the second-to-last, with the token in the query;
        // fileName is not used here.
        String url = "http://download.cgi.weiyun.com/wy_down.fcg?fid=" + keys[keys.length - 1] + "&pdir=" + keys[keys.length - 2] + "&fn=download&appid=YOUR_APP_ID&token=" + getToken();
        Map<String, String> header = new HashMap<String, String>();
        header.put("Cookie", PrefsUtil.getPref("QQApiCookies"));
        HttpHelper.request(5, url, listener, header);
    }

    @Override
    public void commit(String... params) {
        super.commit(params);
        listener.onTaskResult(9, "", "");
    }

    @Override
    public void rename(String path, String newName) {
        String url = "http://web.cgi.weiyun.com/wy_web_jsonp.fcg?cmd=dir_attr_mod&g_tk=" + g_tk() + "&callback=json";
        Map<String, String> header = new HashMap<String, String>();
        header.put("Content-Type", "application/x-www-form-urlencoded");
        header.put("Cookie", PrefsUtil.getPref("QQApiCookies"));
        // The chain needs at least three segments: grandparent, parent and the directory's own
        // key.
        String[] keys = splitKey(path);
        String json = "{\"req_header\":{\"cmd\":\"dir_attr_mod\"," +
                "\"main_v\":11,\"proto_ver\":10006," +
                "\"sub_v\":1,\"encrypt\":0," +
                "\"msg_seq\":1,\"source\":YOUR_APP_ID," +
                "\"appid\":YOUR_APP_ID,\"client_ip\":\"127.0.0.1\"," +
                "\"token\":\"" + getToken() + "\"}," +
                "\"req_body\":{\"ppdir_key\":\"" + keys[keys.length - 3] +

                "\",\"pdir_key\":\"" + keys[keys.length - 2] +
                "\",\"dir_key\":\"" + keys[keys.length - 1] +
                "\",\"dir_attr\":{\"dir_name\":\"" + jsonEscape(newName) +

                "\",\"dir_note\":\"\"}}}";
        String alldata = "";
        alldata += "data=" + URLEncoder.encode(json);
        HttpHelper.request(4, url, alldata, listener, header);
    }

    /**
     * Called from deleteFiles with the same list. It keeps only the entries whose last segment has
     * no "-", and sends them in one batch under code 3.
     */
    public void deleteFolders(String parentKey, List keyList) {
        String url = "http://web.cgi.weiyun.com/wy_web_jsonp.fcg?cmd=batch_folder_delete&g_tk=" + g_tk() + "&callback=json";
        Map<String, String> header = new HashMap<String, String>();
        header.put("Content-Type", "application/x-www-form-urlencoded");
        header.put("Cookie", PrefsUtil.getPref("QQApiCookies"));
        String ddata = "";
        for (int i = 0; i < keyList.size(); i++) {
            String[] keys = splitKey((String) (keyList.get(i)));
            String s = keys[keys.length - 1];
            if (!s.contains("-")) {
                ddata += "{\"ppdir_key\":\"" + keys[keys.length - 3] +
                        "\"," +
                        "\"pdir_key\":\"" + keys[keys.length - 2] +
                        "\"," +
                        "\"dir_key\":\"" + keys[keys.length - 1] +
                        "\"," +
                        "\"flag\":1," +
                        "\"dir_name\":\"\"" +
                        "},";
            }
        }
        // Same trim as deleteFiles, so the del_folders array is valid JSON.
        if (ddata.contains(",")) {
            ddata = ddata.substring(0, ddata.length() - 1);
        }
        String json = "{\"req_header\":{\"cmd\":\"batch_folder_delete\"," +
                "\"main_v\":11,\"proto_ver\":10006," +
                "\"sub_v\":1,\"encrypt\":0," +
                "\"msg_seq\":1,\"source\":YOUR_APP_ID," +
                "\"appid\":YOUR_APP_ID,\"client_ip\":\"127.0.0.1\"," +
                "\"token\":\"" + getToken() + "\"}," +
                "\"req_body\":{\"del_folders\":[" + ddata + "]}}";

        String alldata = "";
        alldata += "data=" + URLEncoder.encode(json);
        HttpHelper.request(3, url, alldata, listener, header);
    }

}
