/*
 * Draws the launched activity's decor view into an ARGB bitmap on the configured 360 by 640 dp
 * extra-high-density screen and writes it as a lossless PNG. Native graphics mode makes the
 * drawing produce real pixels. It then prints each home grid entry's title, numbered from 1.
 */
package com.selledor.commondisk;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.GridView;

import com.selledor.commondisk.ui.PullToRefreshGridView;
import com.selledor.commondiskpj.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The app's start in its host (README): launches MainActivity as the launcher does, follows it to
 * AEntryActivity and its home page, saves the home screen as target/home.png and prints the disks.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp extends AppTestSupport {

	@Test
	public void start() throws Exception {
		launch();
		View decor = activity.getWindow().getDecorView();
		// launch must already have laid out the decor, because its width and height size the
		// bitmap, and createBitmap throws on a zero size.
		Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		File png = new File("target/home.png");
		FileOutputStream out = new FileOutputStream(png);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("home screen: " + png.getAbsolutePath());
		GridView grid = ((PullToRefreshGridView) view(R.id.grid)).getRefreshableView();
		for (int i = 0; i < grid.getAdapter().getCount(); i++)
			System.out.println((i + 1) + ". " + ((Intent) grid.getAdapter().getItem(i)).getStringExtra("title"));
	}
}
