/*
 * Shared setup for the end-to-end disk tests. One DiskStandIn server per test class is started
 * lazily and reached by every http and https connection through the JVM proxy properties. Before
 * each test, this disk's folder on it is rebuilt to a fixed tree. The helpers then walk the app's
 * own screens in user order: openDisk from the home grid, logIn on the form or web page, then the
 * list, dialog and toast helpers on the file page. Subclasses choose the disk by its grid title
 * and its server folder.
 */
package com.selledor.commondisk;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.selledor.commondisk.ui.PullToRefreshGridView;
import com.selledor.commondisk.util.CacheDirs;
import com.selledor.commondisk.util.ClickUtils;
import com.selledor.commondisk.util.HashUtils;
import com.selledor.commondiskpj.R;

import org.junit.AfterClass;
import org.junit.Before;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import standin.Disk;
import standin.DiskStandIn;

/**
 * Drives one disk's jobs through the app's own pages against the stand-in server (stubs/), which
 * the JVM reaches through its proxy settings.
 */
public abstract class DiskJobsSupport extends AppTestSupport {
	/**
	 * Static so one server serves every test of a class; stopStandIn stops it and sets it back to
	 * null after the class.
	 */
	static DiskStandIn standIn;
	static File serverRoot;

	/** The disk's title on the home grid and its folder on the stand-in. */
	protected final String title;
	protected final String folder;

	protected DiskJobsSupport(String title, String folder) {
		this.title = title;
		this.folder = folder;
	}

	@Before
	public void startStandIn() throws Exception {
		if (standIn == null) {
			serverRoot = Files.createTempDirectory("standin").toFile();
			// Port 0 lets the server take a free port, read back through getPort. The run must set
			// the javax.net.ssl.trustStore property, or new File(null) throws
			// NullPointerException.
			standIn = new DiskStandIn(serverRoot, 0, new File(System.getProperty("javax.net.ssl.trustStore")));
			standIn.start();
			// Both schemes are proxied so every connection the app opens reaches the local server.
			for (String scheme : new String[] { "http", "https" }) {
				System.setProperty(scheme + ".proxyHost", "127.0.0.1");
				System.setProperty(scheme + ".proxyPort", standIn.getPort() + "");
			}
		}
		// Reset each test, because DiskJobsTest.logIn replaces it with its own credentials.
		Disk.account = null;
		File disk = new File(serverRoot, folder);
		// Every test starts from the same tree, docs/readme.txt, notes.txt and old.txt, whatever
		// an earlier test created, renamed or deleted.
		deleteTree(disk);
		new File(disk, "docs").mkdirs();
		write(new File(disk, "docs/readme.txt"), "read me");
		write(new File(disk, "notes.txt"), "some notes");
		write(new File(disk, "old.txt"), "old");
	}

	@AfterClass
	public static void stopStandIn() throws Exception {
		if (standIn != null) {
			standIn.stop();
			deleteTree(serverRoot);
		}
		standIn = null;
		// Cleared even when no server was started, so later classes in the same JVM connect
		// directly.
		for (String scheme : new String[] { "http", "https" }) {
			System.clearProperty(scheme + ".proxyHost");
			System.clearProperty(scheme + ".proxyPort");
		}
	}

	protected File serverFile(String path) {
		return new File(new File(serverRoot, folder), path);
	}

	/** Opens the disk from the home grid: its login page. */
	protected BaseFragment openDisk() {
		// Launched with the intro already seen, so no dialog stands over the grid.
		launchSeen();
		GridView grid = ((PullToRefreshGridView) view(R.id.grid)).getRefreshableView();
		for (int i = 0; i < grid.getAdapter().getCount(); i++) {
			// Grid items are matched by their "title" extra; the click also passes the child view
			// at the same index.
			if (title.equals(((Intent) grid.getAdapter().getItem(i)).getStringExtra("title"))) {
				ClickUtils.lastClickTime = 0;
				grid.performItemClick(grid.getChildAt(i), i, i);
				idle();
				return top();
			}
		}
		throw new AssertionError("no disk " + title);
	}

	/**
	 * Logs in as a user would: the password form, or for a web login the browser's part (the
	 * page's script reporting the typed name through the app's bridge, where a browser lets it
	 * call, the disk's ok cookie for the page, then the page reported finished).
	 */
	protected void logIn(String user, String password) throws Exception {
		BaseFragment login = top();
		if (login instanceof WebLoginFragment) {
			WebLoginFragment web = (WebLoginFragment) login;
			// The page address comes from the fragment's pUrl argument. The cookie below is set
			// for that same address, where the finished-page handling can read it.
			String url = web.getArgsOrEmpty().getString("pUrl");
			WebView webView = (WebView) view(R.id.login_web);
			Object bridge = shadowOf(webView).getJavascriptInterface("ag");
			// getDeclaredMethod throws if the bridge has no show(String, String). The call is made
			// only when the method carries @JavascriptInterface, which a WebView requires before
			// page script may reach it.
			java.lang.reflect.Method show = bridge.getClass().getDeclaredMethod("show", String.class, String.class);
			if (show.isAnnotationPresent(android.webkit.JavascriptInterface.class))
				show.invoke(bridge, user, password);
			// The cookie name is the fragment's okStatus and its value is the user name, e.g.
			// okStatus=alice.
			CookieManager.getInstance().setCookie(url, web.okStatus + "=" + user);
			// The WebView here loads no page, so the finished-page callback is made by hand with
			// the same address.
			shadowOf(webView).getWebViewClient().onPageFinished(webView, url);
		} else {
			((TextView) view(R.id.username)).setText(user);
			((TextView) view(R.id.pwd)).setText(password);
			view(R.id.login).performClick();
		}
		idle();
	}

	/** Logs in and waits for the root listing. */
	protected DiskFileFragment openRoot() throws Exception {
		openDisk();
		logIn("alice", "secret");
		// Waits for both the file page and a known root entry, since the page can appear before
		// its listing arrives.
		waitFor("the root listing", () -> top() instanceof DiskFileFragment && names().contains("notes.txt"));
		return (DiskFileFragment) top();
	}

	/** The names shown in the list, one per line. */
	protected String names() {
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < list().getAdapter().getCount(); i++)
			b.append(((Intent) list().getAdapter().getItem(i)).getStringExtra("name")).append('\n');
		return b.toString();
	}

	protected void longPressRow(String name) {
		int i = row(name);
		// Calls the long-click listener directly with a null view; the list must have one set, or
		// this throws NullPointerException.
		list().getOnItemLongClickListener().onItemLongClick(list(), null, i, i);
		idle();
	}

	/** Types into the shown input dialog and confirms it. */
	protected void enter(String text) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertNotNull(dialog);
		((EditText) shadowOf(dialog).getView()).setText(text);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	protected void chooseInDialog(int index) {
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(index);
		idle();
	}

	protected void confirmDialog(int button) {
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		idle();
	}

	protected String lastToast() {
		return ShadowToast.getTextOfLatestToast();
	}

	/** The folder a downloaded file of this disk's user is kept in. */
	protected File cacheDir(String user) {
		// The path is "/<title>/<md5 of user>/" under CacheDirs' cache path, so two users of one
		// disk get separate folders.
		return new File(CacheDirs.getCachePath(activity, "/" + title + "/" + HashUtils.md5(user) + "/"));
	}

	/** A local file the user can pick for upload. */
	protected File localFile(String name, int size) throws Exception {
		File f = new File(Environment.getExternalStorageDirectory(), name);
		byte[] data = new byte[size];
		for (int i = 0; i < size; i++)
			data[i] = (byte) ('a' + i % 26);
		FileOutputStream out = new FileOutputStream(f);
		out.write(data);
		out.close();
		return f;
	}

	static void deleteTree(File f) {
		// listFiles is null for a plain file or a missing path, so the same call removes single
		// files and whole trees, and ignores absent paths.
		File[] children = f.listFiles();
		if (children != null)
			for (File c : children)
				deleteTree(c);
		f.delete();
	}
}
