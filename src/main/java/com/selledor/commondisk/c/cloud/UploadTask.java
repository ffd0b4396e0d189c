/*
 * Sends one local file as a hand-built multipart/form-data POST on a background thread, reporting
 * percent progress and the server reply to a TransferListener. Text fields carry stored
 * preferences, Cloud360Api.token, the file name and remotePath, followed by the file bytes in 4 KB
 * chunks. Progress strings go through publishProgress and onProgressUpdate to showProgress; the
 * reply text or "error" goes through onPostExecute to showResult. Between chunks the listener's
 * isCancelled is checked to stop the upload.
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
import java.text.DecimalFormat;

class UploadTask extends AsyncTask
{
	final Cloud360Api owner;
	private final File file;
	/**
	 * Remote target folder, sent as the "path" form field.
	 */
	private final String remotePath;
	/**
	 * Receives progress and completion, and is also asked whether the upload should stop.
	 */
	private final TransferListener listener;
	
	UploadTask(Cloud360Api owner, File file, String remotePath, TransferListener listener)
	{
		super();
		this.owner = owner;
		this.file = file;
		this.remotePath = remotePath;
		this.listener = listener;
	}
	
	@Override
	protected Object doInBackground(Object... args)
	{
		return upload((String[]) args);
	}
	
	@Override
	protected void onPostExecute(Object result)
	{
		showResult((String) result);
	}

	@Override
	protected void onProgressUpdate(Object... values)
	{
		showProgress((String[]) values);
	}
	
	/**
	 * The args are ignored, because every input comes from fields and preferences. The result is
	 * the reply with a newline before each line, or "error" after any exception, cancellation
	 * included.
	 */
	protected String upload(String... args)
	{
		HttpURLConnection conn = null;
		BufferedOutputStream out = null;
		BufferedReader reader = null;
		FileInputStream in = null;
		
		String rs = "";
		
		try
		{
			String absoluteFilePath = file.getAbsolutePath();
			String fileName = file.getName();
			
			String uploadUrl = "http://up43.yunpan.360.cn/webupload?devtype=web";
			// The same boundary must appear in the Content-Type header and before every part, or
			// the server cannot split the body.
			final String boundary = "----WebKitFormBoundaryYq1RR4VJkhBdIdg3";
			final String pre = "--"; // 前导
			final String flag = "\r\n"; // 终止
			
			Logger.log("uploadDoing", uploadUrl);
			
			URL url = new URL(uploadUrl);
			conn = (HttpURLConnection) url.openConnection();
			conn.setRequestMethod("POST");
			conn.addRequestProperty(
					"Content-Type", "multipart/form-data; boundary=" + boundary);
			conn.addRequestProperty("Referer", "http://c26.yunpan.360.cn/my/index");
			conn.addRequestProperty("Origin", "http://c26.yunpan.360.cn");
			conn.setRequestProperty("Connection", "Keep-Alive");
			// 10 * 60 * 1000 = 600000 ms, a ten-minute connect limit; no read timeout is set.
			conn.setConnectTimeout(10 * 60 * 1000);
			conn.setUseCaches(false);

			conn.setDoOutput(true);
			
			out = new BufferedOutputStream(conn.getOutputStream());
			StringBuilder sb = new StringBuilder();

			String paramStr = "qid";
			String paramVal = PrefsUtil.getPref("key_Wp360ApiQid");
			// Every text field has the same shape: delimiter line, Content-Disposition header,
			// blank line, value, CRLF.
			sb.append("").append(pre).append(boundary).append(flag);
			sb.append("Content-Disposition: form-data; name=\"").append(
					paramStr).append("\"").append(flag);
			sb.append(flag);
			sb.append(paramVal).append(flag);
			
			paramStr = "ofmt";
			paramVal = "json";
			sb.append(pre).append(boundary).append(flag);
			sb.append("Content-Disposition: form-data; name=\"").append(
					paramStr).append("\"").append(flag);
			sb.append(flag);
			sb.append(paramVal).append(flag);
			
			paramStr = "method";
			paramVal = "Upload.web";
			sb.append(pre).append(boundary).append(flag);
			sb.append("Content-Disposition: form-data; name=\"").append(
					paramStr).append("\"").append(flag);
			sb.append(flag);
			sb.append(paramVal).append(flag);
			
			paramStr = "token";
			paramVal = PrefsUtil.getPref("Wp360ApiToken");
			sb.append(pre).append(boundary).append(flag);
			sb.append("Content-Disposition: form-data; name=\"").append(
					paramStr).append("\"").append(flag);
			sb.append(flag);
			sb.append(paramVal).append(flag);
			
			paramStr = "tk";
			paramVal = Cloud360Api.token;
			sb.append(pre).append(boundary).append(flag);
			sb.append("Content-Disposition: form-data; name=\"").append(
					paramStr).append("\"").append(flag);
			sb.append(flag);
			sb.append(paramVal).append(flag);
			
			paramStr = "Upload";
			paramVal = "Submit Query";
			sb.append(pre).append(boundary).append(flag);
			sb.append("Content-Disposition: form-data; name=\"").append(
					paramStr).append("\"").append(flag);
			sb.append(flag);
			sb.append(paramVal).append(flag);
			
			paramStr = "devtype";
			paramVal = "web";
			sb.append(pre).append(boundary).append(flag);
			sb.append("Content-Disposition: form-data; name=\"").append(
					paramStr).append("\"").append(flag);
			sb.append(flag);
			sb.append(paramVal).append(flag);
			
			paramStr = "pid";
			paramVal = "ajax";
			sb.append(pre).append(boundary).append(flag);
			sb.append("Content-Disposition: form-data; name=\"").append(
					paramStr).append("\"").append(flag);
			sb.append(flag);
			sb.append(paramVal).append(flag);
			
			paramStr = "Filename";
			paramVal = fileName;
			sb.append(pre).append(boundary).append(flag);
			sb.append("Content-Disposition: form-data; name=\"").append(
					paramStr).append("\"").append(flag);
			sb.append(flag);
			sb.append(paramVal).append(flag);
			
			paramStr = "path";
			paramVal = remotePath;
			sb.append(pre).append(boundary).append(flag);
			sb.append("Content-Disposition: form-data; name=\"").append(
					paramStr).append("\"").append(flag);
			sb.append(flag);
			sb.append(paramVal).append(flag);
			
			// The file part must come last, because its raw bytes follow its blank header line and
			// run up to the closing delimiter.
			paramStr = "file";
			paramVal = fileName;
			sb.append(pre).append(boundary).append(flag);
			sb.append("Content-Disposition: form-data; name=\"").append(
					paramStr).append("\"").append("; filename=\"").append(
					paramVal).append("\"").append(flag);
			sb.append("Content-Type: ").append(
							"application/octet-stream").append(flag);
						
			sb.append(flag);
			// getBytes uses the platform default charset, so non-ASCII file names and paths are
			// encoded with it.
			out.write(sb.toString().getBytes());
			
			in = new FileInputStream(absoluteFilePath);
			int readed;
			byte[] buf = new byte[1024*4];
			long fileSize = file.length();
			// A double keeps the division fractional: after 8192 of 10000 bytes, 8192 / 10000 *
			// 100 gives "81.92%". An empty file reads -1 at once, so it never divides by zero.
			double sended = 0;
			String progress = "";
			// cancellation is checked before each chunk is read
			while (!listener.isCancelled() && (readed = in.read(buf)) != -1)
			{
				sended += readed;
				progress = new DecimalFormat("0.00").format(sended / fileSize * 100) + "%";
				// One progress string is published per chunk, so the UI thread gets an update
				// about every 4 KB.
				publishProgress(new String[]{progress});
				Logger.log("uploadDoing", "has>>>" + progress + "---" + listener.isCancelled());
				out.write(buf, 0, readed);
			}
			
			// CRLF, "--", the boundary, then "--" and CRLF end the file part and close the whole
			// body.
			byte[] tmp = (flag + pre + boundary + pre + flag).getBytes();

			in.close();
			
			// A cancelled upload never writes the closing delimiter or reads a reply; the catch
			// turns the result into "error".
			if (listener.isCancelled())
				throw new Exception();
			
			out.write(tmp);
			out.close();

			// Asking for the input stream ends the request and waits for the reply, which is read
			// as UTF-8.
			reader = new BufferedReader(new InputStreamReader(conn
					.getInputStream(),"UTF-8"));
			String str = "";
			rs = "";
			while ((str = reader.readLine()) != null)
				rs += "\n" + str;
			Logger.log("uploadDoing", rs);
		} catch (Exception e)
		{
			e.printStackTrace();
			rs = "error";
		} finally
		{
			// Each close has its own try, so one failing close does not skip the others or the
			// disconnect.
			try
			{
				in.close();
			} catch (Exception e)
			{
				e.printStackTrace();
			}
			try
			{
				out.close();
			} catch (Exception e2)
			{
				e2.printStackTrace();
			}
			try
			{
				reader.close();
			} catch (Exception e)
			{
				e.printStackTrace();
			}
			conn.disconnect();
		}
		
		return rs;
	}
	
	/**
	 * The listener tells outcomes apart by which argument is filled: an error goes second with an
	 * empty first, and a reply goes first with an empty second.
	 */
	protected void showResult(String result)
	{
		super.onPostExecute(result);
		if (result.equals("error"))
			listener.onComplete("", result);
		else
			listener.onComplete(result, "");
	}
	
	/**
	 * Only the first string is forwarded, matching the single value upload publishes each time.
	 */
	protected void showProgress(String... progressUpdates)
	{
		super.onProgressUpdate(progressUpdates);
		listener.onProgress(progressUpdates[0]);
	}
}
