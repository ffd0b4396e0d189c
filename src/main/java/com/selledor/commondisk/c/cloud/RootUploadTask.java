/*
 * Streams one local file to an upload address as one multipart field named Filedata, on an
 * AsyncTask worker thread. doInBackground writes the part header, then the file in 4096-byte
 * chunks with a percent after each, then the closing boundary, and finally reads the whole answer.
 * onProgressUpdate and onPostExecute pass these to the TransferListener on the main thread. Any
 * exception, or a cancel, becomes the string "error".
 */
package com.selledor.commondisk.c.cloud;

import android.os.AsyncTask;
import com.selledor.commondisk.net.TransferListener;
import com.selledor.commondisk.util.Logger;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DecimalFormat;

/**
 * Sends one file as multipart form data to an upload address and hands the server's answer on.
 */
class RootUploadTask extends AsyncTask<String, String, String> {
	private final String uploadUrl;
	private final String cookie;
	private final File file;
	private final TransferListener listener;

	/** 华为网盘: the answer's Filedata is then added to the folder by commit. */
	RootUploadTask(HuaweiDiskApi owner, File file, TransferListener listener) {
		// sessionId is read from the owner once, when the task is built, and no cookie is sent to
		// this host.
		this("http://upload.dbank.com/upload/up.php?nsp_sid=" + owner.sessionId, null, file, listener);
	}

	RootUploadTask(String uploadUrl, String cookie, File file, TransferListener listener) {
		this.uploadUrl = uploadUrl;
		this.cookie = cookie;
		this.file = file;
		this.listener = listener;
	}

	@Override
	protected String doInBackground(String... params) {
		HttpURLConnection conn = null;
		try {
			// The same boundary opens the single part and, with "--" appended, closes the body.
			String boundary = "----WebKitFormBoundaryYq1RR4VJkhBdIdg3";
			conn = (HttpURLConnection) new URL(uploadUrl).openConnection();
			conn.setRequestMethod("POST");
			conn.addRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
			if (cookie != null)
				conn.addRequestProperty("Cookie", cookie);
			conn.setUseCaches(false);
			conn.setDoOutput(true);
			BufferedOutputStream out = new BufferedOutputStream(conn.getOutputStream());
			out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"Filedata\"; filename=\"" + file.getName()
					+ "\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes("UTF-8"));
			FileInputStream in = new FileInputStream(file);
			byte[] buffer = new byte[4096];
			double sent = 0;
			long fileSize = file.length();
			int bytes;
			// Cancel is checked before every read, so a cancel stops the upload after at most the
			// chunk already in hand.
			while (!listener.isCancelled() && (bytes = in.read(buffer)) != -1) {
				sent += bytes;
				// Percent of bytes read so far. 4096 of 10240 gives "40.00%". sent is a double so
				// the division keeps its fraction.
				publishProgress(new DecimalFormat("0.00").format(sent / fileSize * 100) + "%");
				out.write(buffer, 0, bytes);
			}
			in.close();
			// A cancel is thrown so it ends like a failure, with the result "error" and no closing
			// boundary written.
			if (listener.isCancelled())
				throw new Exception("cancelled");
			out.write(("\r\n--" + boundary + "--\r\n").getBytes("UTF-8"));
			out.close();
			// HttpURLConnection.getInputStream throws on an HTTP error status, which also ends as
			// "error".
			InputStream answer = conn.getInputStream();
			ByteArrayOutputStream result = new ByteArrayOutputStream();
			for (int n = answer.read(buffer); n != -1; n = answer.read(buffer))
				result.write(buffer, 0, n);
			answer.close();
			Logger.log("uploadDoing", result.toString("UTF-8"));
			return result.toString("UTF-8");
		} catch (Exception e) {
			e.printStackTrace();
			return "error";
		} finally {
			if (conn != null)
				conn.disconnect();
		}
	}

	@Override
	protected void onPostExecute(String result) {
		// The "error" marker becomes an empty result with error "error"; any other text is passed
		// on as the server's answer.
		if (result.equals("error"))
			listener.onComplete("", "error");
		else
			listener.onComplete(result, "");
	}

	@Override
	protected void onProgressUpdate(String... values) {
		listener.onProgress(values[0]);
	}
}
