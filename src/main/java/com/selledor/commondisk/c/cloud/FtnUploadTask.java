/*
 * Uploads one file to a fixed remote handler as a single multipart POST, running off the UI thread
 * through AsyncTask and reporting back to a TransferListener. The upload method writes the form
 * fields, streams the file in 4096-byte chunks while publishing percentage strings, and closes the
 * form. It then reads the reply. Progress strings reach onProgressUpdate and the final string
 * reaches onPostExecute, which turns them into listener.onProgress and listener.onComplete calls
 * on the UI thread. The listener's isCancelled flag is polled throughout, and a cancelled or
 * failed upload ends as the result "error".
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
 * Raw AsyncTask type: parameters, progress values and the result travel as Object and are cast
 * back to String arrays and String in the overrides below.
 */
class FtnUploadTask extends AsyncTask {
	private final File file;
	private final TransferListener listener;

	FtnUploadTask(File file, TransferListener l) {
		this.file = file;
		listener = l;
	}

	@Override
	protected Object doInBackground(Object... params) {
		// Callers run execute(new String[0]), so the varargs array's runtime type is String[] and
		// this cast succeeds; upload never reads the parameters.
		return upload((String[]) params);
	}

	@SuppressWarnings("resource")
	protected String upload(String... params) {
		HttpURLConnection con = null;
		BufferedOutputStream outputStream = null;
		BufferedReader reader = null;
		FileInputStream fs = null;
		String re = "";
		try {
			final String encode = "UTF-8";
			String BOUNDARY = "----WebKitFormBoundaryYq1RR4VJkhBdIdg3";

			final String path = file.getAbsolutePath();
			final String filename = file.getName();

			// The query reads the static fields lastUploadKey and lastFileKey of WeiyunDisk at the
			// moment the task runs, so they must already hold the keys for this file.
			String usrUrl = "http://sh.yunup.ftn.qq.com:8080/ftn_handler/?ver=12345&ukey="
					+ WeiyunDisk.lastUploadKey
					+ "&filekey="
					+ WeiyunDisk.lastFileKey + "&";
			Logger.log("uploadDoing", usrUrl);
			con = (HttpURLConnection) new URL(usrUrl).openConnection();

			con.setRequestMethod("POST");
			con.addRequestProperty("Content-Type", "multipart/form-data; boundary=" + BOUNDARY);
			con.setRequestProperty("Connection", "Keep-Alive");
			// 10 * 60 * 1000 = 600000 ms, a ten-minute connect timeout; no read timeout is set.
			con.setConnectTimeout(10 * 60 * 1000);
			con.setUseCaches(false);
			con.setDoOutput(true);

			outputStream = new BufferedOutputStream(con.getOutputStream());

			// The header section holds three plain fields (Filename, FileSize, mode) and then
			// opens the file part; the raw file bytes follow directly after the blank line.
			String str = "";
			str += "--" + BOUNDARY + "\r\n";
			str += "Content-Disposition: form-data; name=\"Filename\"" + "\r\n";
			str += "\r\n";
			str += filename + "\r\n";
			str += "--" + BOUNDARY + "\r\n";
			str += "Content-Disposition: form-data; name=\"FileSize\"" + "\r\n";
			str += "\r\n";
			str += file.length() + "\r\n";
			str += "--" + BOUNDARY + "\r\n";
			str += "Content-Disposition: form-data; name=\"mode\"" + "\r\n";
			str += "\r\n";
			str += "flashupload" + "\r\n";
			str += "--" + BOUNDARY + "\r\n";
			str += "Content-Disposition: form-data; name=\"file\"; filename=\""
					+ filename + "\"" + "\r\n";
			str += "Content-Type: " + "application/octet-stream" + "\r\n";
			str += "\r\n";

			Logger.log("uploadDoing", str);
			// getBytes() with no argument encodes with the platform default charset, which decides
			// how a non-ASCII filename is sent.
			outputStream.write(str.getBytes());

			fs = new FileInputStream(path);
			byte[] buffer = new byte[4096];
			int bytes = 0;
			double hasRead = 0;
			long fileSize = file.length();
			// Cancellation is checked before each chunk, so at most one more 4096-byte chunk is
			// sent after the listener reports cancelled. An empty file returns -1 on the first
			// read, so no progress is published and the division below never runs with fileSize 0.
			while (!listener.isCancelled()) {
				bytes = fs.read(buffer);
				if (bytes == -1)
					break;
				hasRead += bytes;
				DecimalFormat df = new DecimalFormat("0.00");
				// Example: after two full chunks of an 8192-byte file, hasRead is 8192.0 and the
				// string is "100.00%"; after one chunk it is "50.00%".
				str = df.format((hasRead / fileSize) * 100) + "%";
				this.publishProgress(new String[]{str});
				Logger.log("uploadDoing2", "has>>>" + str + "---" + listener.isCancelled());
				outputStream.write(buffer, 0, bytes);
			}
			fs.close();

			// The leading CRLF ends the file data, then a trailing Upload field is sent before the
			// final boundary marked with "--".
			String endBoundary = "\r\n";
			endBoundary += "--" + BOUNDARY + "\r\n";
			endBoundary += "Content-Disposition: form-data; name=\"Upload\"" + "\r\n";
			endBoundary += "\r\n";
			endBoundary += "Submit Query" + "\r\n";
			endBoundary += "--" + BOUNDARY + "--" + "\r\n";
			Logger.log("uploadDoing", endBoundary);
			// Checked before the closing boundary is written, so a cancelled upload never
			// completes the form; the thrown exception is caught below and turned into "error".
			if (listener.isCancelled()) {
				throw new Exception();
			}
			outputStream.write(endBoundary.getBytes());

			outputStream.close();
			reader = new BufferedReader(new InputStreamReader(con.getInputStream(), encode));
			String res;
			// Each response line is prefixed with "\n", so a reply of lines "a" and "b" yields
			// "\na\nb".
			while ((res = reader.readLine()) != null) {
				re += "\n" + res;
			}
			Logger.log("uploadDoing", re);
		} catch (Exception e) {
			e.printStackTrace();
			re = "error";
		} finally {
			// Each close runs in its own try, so a stream that is still null or already closed
			// only prints a stack trace and the remaining cleanup still happens.
			try {
				fs.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
			try {
				outputStream.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
			try {
				reader.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (con != null)
				con.disconnect();
		}
		return re;
	}

	@Override
	protected void onPostExecute(Object result) {
		showResult((String) result);
	}

	protected void showResult(String result) {
		super.onPostExecute(result);
		// The literal "error" is the failure marker set in upload; any other string, including an
		// empty reply, is passed on as the successful response.
		if (result.equals("error")) {
			listener.onComplete("", "error");
		} else {
			listener.onComplete(result, "");
		}
	}

	@Override
	protected void onProgressUpdate(Object... values) {
		showProgress((String[]) values);
	}

	protected void showProgress(String... values) {
		super.onProgressUpdate(values);
		listener.onProgress(values[0]);
	}
}
