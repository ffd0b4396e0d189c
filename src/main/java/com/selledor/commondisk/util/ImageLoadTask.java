/*
 * Decodes an image file on a background thread and sets it on an ImageView on the UI thread. load
 * is the only entry point and creates one task per call.
 */
package com.selledor.commondisk.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import android.os.AsyncTask;

public class ImageLoadTask extends AsyncTask {
	private ImageView imageView;

	private ImageLoadTask(ImageView iv) {
		imageView = iv;
	}

	public static void load(ImageView iv, String imagePath) {
		ImageLoadTask task = new ImageLoadTask(iv);
		task.execute(new String[]{imagePath});
	}

	protected Bitmap decodeBitmap(String... imagePaths) {
		BitmapFactory.Options opts = new BitmapFactory.Options();
		// inSampleSize 2 halves width and height, so a 2000x1000 image decodes to 1000x500, a
		// quarter of the pixels.
		opts.inSampleSize = 2;
		return BitmapFactory.decodeFile(imagePaths[0], opts);
	}

	@Override
	protected Object doInBackground(Object... params) {
		return decodeBitmap((String[]) params);
	}

	@Override
	protected void onPostExecute(Object result) {
		showBitmap((Bitmap) result);
	}

	protected void showBitmap(Bitmap result) {
		// decodeFile returns null when the file is missing or cannot be decoded; the view then
		// keeps its current image.
		if (result != null) {
			imageView.setImageBitmap(result);
		}
	}
}
