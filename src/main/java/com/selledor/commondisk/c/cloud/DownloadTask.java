/*
 * Downloads the body at a URL on a background thread, Base64-encodes it, and passes the text to
 * the owner's listener on the UI thread. doInBackground reads the URL from args[0]; onPostExecute
 * hands the encoded string to reportResult.
 */
package com.selledor.commondisk.c.cloud;

import android.util.Base64;

import android.os.AsyncTask;
import com.selledor.commondisk.net.CookieHolder;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

class DownloadTask extends AsyncTask
{
	final Cloud360Api owner;
	
	DownloadTask(Cloud360Api owner)
	{
		super();
		this.owner = owner;
	}
	
	@Override
	protected Object doInBackground(Object... args)
	{
		return fetchBase64((String[]) args);
	}

	@Override
	protected void onPostExecute(Object result)
	{
		reportResult((String) result);
	}

	protected String fetchBase64(String... args)
	{
		String url = args[0];
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		try
		{
			URL downloadUrl = new URL(url);
			HttpURLConnection conn = (HttpURLConnection) downloadUrl.openConnection();
			conn.setRequestMethod("GET");
			// Reading the header fields opens the connection, so the server's cookies are stored
			// before the body is read.
			CookieHolder.saveCookies(conn.getHeaderFields());
			InputStream input = conn.getInputStream();
			byte[] buffer = new byte[4096];
			while (true)
			{
				int count = input.read(buffer);
				if (count == -1)
					break;
				output.write(buffer, 0, count);
			}
			output.close();
			input.close();
			conn.disconnect();
		} catch (Exception e)
		{
			e.printStackTrace();
		}
		// Any exception still falls through to here, so a failed download gives an empty or
		// partial encoding, never null.
		return Base64.encodeToString(output.toByteArray(), Base64.DEFAULT);
	}
	
	protected void reportResult(String result)
	{
		// owner.listener must be set before the task finishes, because this runs on the UI thread
		// after the download.
		owner.listener.onTaskResult(6, result, "");
	}
}
