/*
 * Uploads one local file as a multipart POST on a background thread, reporting progress as a
 * percentage and then the server's reply to a TransferListener. doInBackground reads a
 * "userId:sessionId" token and the cookie from prefs. It then streams a form header, the file in
 * 4096-byte chunks and a closing boundary, and reads the response. onProgressUpdate and
 * onPostExecute pass these results to the listener on the main thread. Any exception, cancellation
 * included, replaces the result with the sentinel "error".
 */
package com.selledor.commondisk.c.cloud;

import android.os.AsyncTask;
import com.selledor.commondisk.net.TransferListener;
import com.selledor.commondisk.util.Logger;
import com.selledor.commondisk.util.PrefsUtil;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.DecimalFormat;

class KanboxUploadTask extends AsyncTask<String, String, String> {
    private final File file;
    /**
     * Remote directory without a type suffix, e.g. "/" or "/docs".
     */
    private final String remotePath;


    private final TransferListener listener;

    /**
     * @param file 本地文件
     */
    KanboxUploadTask(KanboxDisk kanboxDisk, File file, String remotePath, final TransferListener listener) {
        super();
        this.file = file;
        this.remotePath = remotePath;
        this.listener = listener;
    }

    @Override
    protected String doInBackground(String... param) {

        HttpURLConnection con = null;
        BufferedOutputStream bos = null;
        BufferedReader bufferedReader = null;
        FileInputStream fis = null;
        String result = "";
        // full path to the actual disk file to upload
        try {
            String filePath = file.getAbsolutePath();

            String newName = file.getName();
            String key = PrefsUtil.getPref("KupanApiToken");
            // The token must contain a colon; otherwise keyInfo[1] throws and the task ends with
            // "error".
            String[] keyInfo = key.split(":");
            String userId = keyInfo[0];
            String sessionId = keyInfo[1];

            String path = remotePath;
            // The slash lets the name be appended, e.g. "/docs" and "a.txt" give "/docs/a.txt",
            // while the root "/" stays "/a.txt".
            if (!path.endsWith("/")) {
                path += "/";
            }
            String url = "http://mercury-up.kanbox.com/?userid=" + userId + "&sessionid=" + sessionId + "&webVersion=3&filesize=" + file.length() + "&fileName=" + URLEncoder.encode(path + newName);

            Logger.log("uploadDoing", url);

            URL realURL = new URL(url);
            String End = "\r\n";
            String Hyphens = "--";
            String boundary = "----WebKitFormBoundaryYq1RR4VJkhBdIdg3";
            // 得到HttpURLConnection实例
            con = (HttpURLConnection) realURL.openConnection();
            // 请求头参数
            con.setRequestMethod("POST");
            con.addRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
            con.setRequestProperty("Connection", "Keep-Alive");
            con.addRequestProperty("Cookie", PrefsUtil.getPref("KupanApiCookies"));
            // 1000 * 60 * 10 = 600000 ms, i.e. ten minutes.
            con.setConnectTimeout(1000 * 60 * 10); // 设置连接超时
            con.setUseCaches(false);
            // 设置DoOutput
            con.setDoOutput(true);
            // Streams the body as it is written, so it isn't held in memory and progress follows the sending.
            con.setChunkedStreamingMode(4096);
            bos = new BufferedOutputStream(con.getOutputStream());
            StringBuilder sb = new StringBuilder();
            sb.append(Hyphens);
            sb.append(boundary);
            sb.append(End);

            // name是post中传参的键 filename是文件的名称
            sb.append("Content-Disposition: form-data; name=\"file\"; filename=\"").append(newName).append("\"").append(End);
            sb.append("Content-Type: " + "application/octet-stream").append(End);
            sb.append(End);
            String head = sb.toString();
            Logger.log("uploadDoing", head);
            bos.write(head.getBytes());
            // 输出文件数据
            File file = new File(filePath);
            fis = new FileInputStream(file);
            byte[] bufferOut = new byte[4096];
            int bytes = 0;
            long hasWrite = 0;
            long fileSize = file.length();
            // Cancellation is checked before each read, so a cancel stops the loop after at most
            // one more 4096-byte chunk has been written.
            while (!listener.isCancelled() && (bytes = fis.read(bufferOut)) != -1) {
                DecimalFormat df = new DecimalFormat("0.00");//格式化小数
                hasWrite += bytes;
                // For example, 4096 of 10000 bytes gives 40.96, formatted as "40.96%". For an
                // empty file the first read returns -1, so this division never runs.
                String percent = df.format((double) hasWrite / fileSize * 100) + "%";

                // publishProgress hands the string to onProgressUpdate on the main thread.
                publishProgress(percent);
                Logger.log("uploadDoing2", "has>>>" + percent + "---" + listener.isCancelled());
                bos.write(bufferOut, 0, bytes);
            }
            fis.close();

            String end = End + Hyphens + boundary + Hyphens + End;
            Logger.log("uploadDoing", end);
            // After a cancel, the exception skips the closing boundary and the response read, and
            // the catch turns the result into "error".
            if (listener.isCancelled()) {
                throw new Exception();
            }
            bos.write(end.getBytes());
            bos.close();
            // 获取输入流
            bufferedReader = new BufferedReader(new InputStreamReader(con.getInputStream(), "UTF-8"));
            String line;
            while ((line = bufferedReader.readLine()) != null) {
                // Each line is prefixed with "\n", so a non-empty reply starts with a newline and
                // can never equal the "error" sentinel.
                result += "\n" + line;
            }
            Logger.log("uploadDoing", result);

        } catch (Exception e) {
            e.printStackTrace();
            result = "error";
        } finally {
            // Each close has its own try, so a failure in one, including a stream that is still
            // null because the error came early, does not skip the others or the disconnect.
            try {
                fis.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                bos.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                bufferedReader.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (con != null) {
                con.disconnect();
            }
        }
        return result;
    }

    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);
        // The sentinel decides which onComplete argument carries the outcome: the reply goes in
        // the first and the error in the second.
        if (result.equals("error")) {
            listener.onComplete("", "error");
        } else {
            listener.onComplete(result, "");
        }
    }

    @Override
    protected void onProgressUpdate(String... values) {
        super.onProgressUpdate(values);
        // Only the first value is passed on; doInBackground publishes one string at a time.
        listener.onProgress(values[0]);
    }

}
