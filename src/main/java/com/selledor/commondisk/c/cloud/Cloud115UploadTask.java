/*
 * Streams one local file as a multipart/form-data POST to the address held in
 * Cloud115Api.uploadUrl, on an AsyncTask worker thread. The form has a target field built from the
 * directory id, the file name, and the raw file bytes. A percentage is published after each
 * 4096-byte chunk and forwarded to the TransferListener on the UI thread. onPostExecute hands
 * either the response text or the marker "error" to transferListener.onComplete.
 */
package com.selledor.commondisk.c.cloud;

import android.os.AsyncTask;
import com.selledor.commondisk.net.TransferListener;
import com.selledor.commondisk.util.Logger;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DecimalFormat;

/**
 * 上传文件到115网盘
 */
class Cloud115UploadTask extends AsyncTask {

	private final File file;
	private final String dirId;
	final Cloud115Api owner;
	private final TransferListener transferListener;

	Cloud115UploadTask(Cloud115Api owner, File file, String dirId, TransferListener transfer) {

		super();
		this.owner = owner;
		this.file = file;
		this.dirId = dirId;
		this.transferListener = transfer;
	}

	@Override
	protected Object doInBackground(Object... params) {

		// This runs on the worker thread. The cast matches the empty String[] passed by
		// Cloud115Api.uploadFile.
		return uploadFile((String[]) params);
	}

	protected String uploadFile(String... params) {

		BufferedReader reader = null;
		String result = null;
		HttpURLConnection conn = null;
		BufferedOutputStream outStream = null;
		FileInputStream in = null;

		try {

			String filePath = file.getAbsolutePath();
			String fileName = file.getName();
			// This must already hold the upload address. An empty or malformed value makes new URL
			// throw, and that ends in the "error" result.
			String strUrl = Cloud115Api.uploadUrl;

			URL url = new URL(strUrl);
			conn = (HttpURLConnection) url.openConnection();
			conn.setRequestMethod("POST");
			String BOUNDARY = "----WebKitFormBoundaryYq1RR4VJkhBdIdg3";
			conn.addRequestProperty("Content-Type", "multipart/form-data; boundary=" + BOUNDARY);
			conn.setRequestProperty("Connection", "Keep-Alive");
			// 600000 ms is a ten-minute connect timeout. No read timeout is set.
			conn.setConnectTimeout(600000);
			conn.setUseCaches(false);
			// Output must be enabled before getOutputStream is called, or the body cannot be
			// written.
			conn.setDoOutput(true);

			outStream = new BufferedOutputStream(conn.getOutputStream());
			String strBuf = "";
			strBuf += "--" + BOUNDARY + "\r\n";
			strBuf += "Content-Disposition: form-data; name=\"target\";" + "\r\n";
			strBuf += "\r\n";
			// The target value is "U_1_" followed by the directory id, for example U_1_0 for the
			// root.
			strBuf += "U_1_" + dirId + "\r\n";

			strBuf += "--" + BOUNDARY + "\r\n";
			strBuf += "Content-Disposition: form-data; name=\"name\";" + "\r\n";
			strBuf += "\r\n";
			strBuf += fileName + "\r\n";

			strBuf += "--" + BOUNDARY + "\r\n";
			strBuf += "Content-Disposition: form-data; name=\"Filedata\"; filename=\"" + fileName
					+ "\"" + "\r\n";
			strBuf += "Content-Type: application/octet-stream" + "\r\n";
			strBuf += "\r\n";
			Logger.log("uploadDoing", strBuf);
			// getBytes uses the platform default charset, so a non-ASCII file name in the headers
			// is encoded that way.
			outStream.write(strBuf.getBytes());

			in = new FileInputStream(filePath);
			int bytes = 0;
			byte[] bufferOut = new byte[4096];

			long fileLength = file.length();
			double current = 0;
			double jindu = 0;
			// The cancel flag is checked before each read, so at most one more chunk is written
			// after it turns true. An empty file reads -1 at once, so nothing is published and no
			// division by its zero length happens.
			while (!transferListener.isCancelled()) {
				bytes = in.read(bufferOut);
				if (bytes == -1) {
					break;
				}
				current += bytes;
				// Example: for a 10000-byte file, the first chunk gives 4096 / 10000 * 100 =
				// 40.96, which is published as "40.96%". The last chunk reaches 100.00.
				jindu = (current / fileLength) * 100;
				DecimalFormat df = new DecimalFormat("0.00");
				String jd = df.format(jindu) + "%";
				publishProgress(new String[] { jd });
				Logger.log("uploadDoing", "has>>>" + jd + "---" + transferListener.isCancelled());
				outStream.write(bufferOut, 0, bytes);
			}
			in.close();
			// Cancellation jumps to the catch block, so the closing boundary is never written and
			// the result becomes "error".
			if (transferListener.isCancelled()) {
				throw new Exception();
			}

			// The leading CRLF ends the file part, and the trailing "--" marks the final boundary.
			String BOUNDARY_END = "\r\n" + "--" + BOUNDARY + "--" + "\r\n";
			outStream.write(BOUNDARY_END.getBytes());
			outStream.close();

			// Reading the response completes the request. Every line is prefixed with a newline,
			// so a non-empty reply starts with "\n".
			reader = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));

			result = "";
			for (String line = reader.readLine(); line != null; line = reader.readLine()) {
				result += "\n" + line;
			}
			Logger.log("uploadDoing", result);
			return result;
		} catch (Exception e) {
			e.printStackTrace();
			// Every failure, cancellation included, becomes this marker, which onUploadResult
			// tests for.
			result = "error";
		} finally {
			try {
				in.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
			try {
				if (outStream != null) {
					outStream.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			try {
				if (reader != null) {
					reader.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (conn != null) {
				conn.disconnect();
			}
		}
		return result;
	}

	@Override
	protected void onPostExecute(Object result) {

		onUploadResult((String) result);
	}

	protected void onUploadResult(String result) {

		super.onPostExecute(result);
		// Only the marker separates the two outcomes. On success the response goes in the first
		// argument; on failure "error" goes in the second.
		if (result.equals("error")) {
			transferListener.onComplete("", "error");
		} else {
			transferListener.onComplete(result, "");
		}
	}

	@Override
	protected void onProgressUpdate(Object... values) {

		onProgressUpdate((String[]) values);
	}

	protected void onProgressUpdate(String... values) {

		super.onProgressUpdate(values);
		// Only the first value, the percentage string, is passed on.
		transferListener.onProgress(values[0]);
	}
}
