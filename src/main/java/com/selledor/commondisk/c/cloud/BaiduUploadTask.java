/*
 * Uploads one local file to Baidu PCS in the background as a single multipart POST, streaming the
 * file in 4096-byte chunks between a part header and a closing boundary. The BDUSS value taken
 * from the saved BaiduApiCookies goes in the query string. A progress percentage is published for
 * each chunk and handed to the listener on the UI thread. The response body, or "error" after any
 * failure or cancellation, goes to listener.onComplete.
 */
package com.selledor.commondisk.c.cloud;

import android.os.AsyncTask;
import com.selledor.commondisk.net.CookieHolder;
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

class BaiduUploadTask extends AsyncTask {
	private final String dir;
	private final File file;
	private final TransferListener listener;
	final BaiduDiskApi owner;

	BaiduUploadTask(BaiduDiskApi owner, File f, String path,
			TransferListener listener) {
		this.owner = owner;
		this.file = f;
		this.dir = path;
		this.listener = listener;
	}

	@Override
	protected Object doInBackground(Object... params) {
		// The cast works only because callers pass a String[] to execute, as BaiduDiskApi does.
		return uploadFile((String[]) params);
	}

	protected String uploadFile(String... urls) {
		HttpURLConnection con = null;
		BufferedReader buffer = null;
		BufferedOutputStream dos = null;
		FileInputStream fStream = null;
		final String BOUNDARY = "----WebKitFormBoundaryYq1RR4VJkhBdIdg3"; // 数据分隔线

		// Each part starts with "--" plus the boundary, and the body ends with the boundary
		// followed by "--", as multipart/form-data requires.
		final String fBndy = "--" + BOUNDARY + "\r\n";
		final String lBndy = "--" + BOUNDARY + "--" + "\r\n";
		final String CONTENT_TYPE = "Content-Type: application/octet-stream";
		final String NEW_LINE = "\r\n";
		try {
			String BDUSS = CookieHolder.getCookie("BDUSS",
					PrefsUtil.getPref("BaiduApiCookies"));

			String fileString = this.file.getAbsolutePath();
			// 首先组拼http包所需要的头信息
			String fileName = this.file.getName();
			String url = "https://c.pcs.baidu.com/rest/2.0/pcs/file?method=upload&app_id=YOUR_APP_ID&ondup=newcopy&dir="
					+ URLEncoder.encode(dir) + "&filename=" + URLEncoder.encode(fileName) + "&BDUSS=" + BDUSS;
			con = (HttpURLConnection) new URL(url).openConnection();
			con.setRequestMethod("POST");
			con.addRequestProperty("Content-Type",
					"multipart/form-data; boundary=" + BOUNDARY);
			con.setRequestProperty("Connection", "Keep-Alive");
			// 600000 ms, a ten-minute limit that applies to connecting only.
			con.setConnectTimeout(10 * 60 * 1000);
			con.setUseCaches(false);
			con.setDoOutput(true);

			dos = new BufferedOutputStream(con.getOutputStream());

			StringBuffer sb = new StringBuffer();
			sb.append(fBndy);
			sb.append("Content-Disposition: form-data; name=\"file\"; filename=\""
					+ fileName + "\"");
			sb.append(NEW_LINE);
			sb.append(CONTENT_TYPE);
			sb.append(NEW_LINE);
			sb.append(NEW_LINE);

			String head = sb.toString();
			Logger.log("uploadDoing", head);
			dos.write(head.getBytes());
			// 然后就是数据部分，主要是发送按字节发送文件文件分多次循环发送
			fStream = new FileInputStream(fileString);
			int bytesize = 4096;
			byte[] data = new byte[bytesize];
			int length = -1;
			double has = 0;
			double fileLength = file.length();
			// Cancellation is checked before each read, so no further chunk is read once the
			// listener reports it. Example: 2048 of 8192 bytes gives "25.00%". An empty file ends
			// the loop at once and publishes no progress.
			while (!listener.isCancelled() && (length = fStream.read(data)) != -1) {
				has += length;
				// 显示上传进度
				String prog = new DecimalFormat("0.00").format(has/fileLength * 100)
						+ "%";
				publishProgress(new String[] { prog });
				Logger.log("uploadDoing",
						"has>>>" + prog + "---" + listener.isCancelled());
				dos.write(data, 0, length);
			}
			fStream.close();
			// Throwing here skips the closing boundary and the response, so a cancelled upload
			// ends on the "error" path.
			if (listener.isCancelled()) {
				throw new Exception();
			}
			// 编写结束标记
			sb = new StringBuffer();
			// The CRLF ends the file data before the closing boundary line.
			sb.append(NEW_LINE);
			sb.append(lBndy);
			String lBndyString = sb.toString();
			Logger.log("uploadDoing", lBndyString);
			dos.write(lBndyString.getBytes());
			dos.close();

			// Every line is prefixed with "\n", so a real response never equals "error", the
			// failure marker checked in showResult.
			String result = "";
			buffer = new BufferedReader(new InputStreamReader(
					con.getInputStream(), "UTF-8"));
			String temp = "";
			while ((temp = buffer.readLine()) != null) {
				result += "\n" + temp;
			}
			Logger.log("uploadDoing", result);
			return result;
		} catch (Exception e) {

			e.printStackTrace();
		} finally {

			try {
				fStream.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
			try {
				dos.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
			try {
				buffer.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
			con.disconnect();
		}
		// Reached only after an exception, since the try block returns the response on success.
		return "error";
	}

	@Override
	protected void onPostExecute(Object result) {
		showResult((String) result);
	}

	protected void showResult(String json) {
		super.onPostExecute(json);
		// Success passes the response text as the first argument; failure passes an empty result
		// plus "error".
		if (json.equals("error"))
			listener.onComplete("", "error");
		else
			listener.onComplete(json, "");

	}

	@Override
	protected void onProgressUpdate(Object... values) {
		updateProgress((String[]) values);
	}

	protected void updateProgress(String... prog) {
		super.onProgressUpdate(prog);
		listener.onProgress(prog[0]);
	}
}
