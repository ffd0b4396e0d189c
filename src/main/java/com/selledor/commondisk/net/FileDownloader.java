/*
 * Copies one URL's response body into a local file on an AsyncTask and reports a running byte
 * count to a DownloadListener on the main thread. The URL is the first argument to execute.
 * onPreExecute sets running and calls onStart. doInBackground copies until the body ends or
 * running turns false. onPostExecute clears running and calls onFinish.
 */
package com.selledor.commondisk.net;

import android.os.AsyncTask;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads one URL into a file (the size is shown by the caller), sending the given cookie, and reports bytes received so far.
 */
public class FileDownloader extends AsyncTask<String, Long, Boolean> {
	private final String path;
	private final String cookie;
	private DownloadListener listener;
	private volatile boolean running = false;

	public FileDownloader(String path, String size, String cookie) {
		this.path = path;
		this.cookie = cookie;
	}

	public void setDownloadListener(DownloadListener listener) {
		this.listener = listener;
	}

	public boolean isRunning() {
		return running;
	}

	/**
	 * running is cleared first so the copy loop stops at its next chunk even if the interrupt is
	 * not noticed. After cancel(true), AsyncTask calls onCancelled instead of onPostExecute, so
	 * onFinish does not run.
	 */
	public void cancel() {
		running = false;
		cancel(true);
	}

	@Override
	protected void onPreExecute() {
		running = true;
		if (listener != null)
			listener.onStart();
	}

	@Override
	protected Boolean doInBackground(String... urls) {
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(urls[0]).openConnection();
			if (cookie != null)
				conn.setRequestProperty("Cookie", cookie);
			// An error status returns false before the output file is opened.
			if (conn.getResponseCode() >= 400)
				return false;
			InputStream in = conn.getInputStream();
			FileOutputStream out = new FileOutputStream(path);
			byte[] buffer = new byte[4096];
			long received = 0;
			for (int n = in.read(buffer); n != -1 && running; n = in.read(buffer)) {
				out.write(buffer, 0, n);
				received += n;
				publishProgress(received);
			}
			out.close();
			in.close();
			conn.disconnect();
			// A loop stopped by cancel returns false, so a partly written file counts as failed.
			return running;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	@Override
	protected void onProgressUpdate(Long... received) {
		if (listener != null)
			listener.onProgress(received[0]);
	}

	@Override
	protected void onPostExecute(Boolean ok) {
		running = false;
		if (listener != null)
			listener.onFinish(ok);
	}
}
