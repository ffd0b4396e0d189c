/*
 * Runs the app under Robolectric to exercise its local features. Pulling the home grid up opens
 * the download manager, which lists and deletes files in a cache folder kept per disk and per
 * user. Pulling it down opens the settings page, which clears saved accounts or the login state.
 * DownloadService is tested against a local HttpServer, and CrashHandler is checked to log an
 * error and offer a restart. The helpers seed preferences and cache files before the UI opens, so
 * each test writes its files first and then calls openFiles.
 */
package com.selledor.commondisk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.selledor.commondisk.util.CacheDirs;
import com.selledor.commondisk.util.ClickUtils;
import com.selledor.commondisk.util.CrashHandler;
import com.selledor.commondisk.util.HashUtils;
import com.selledor.commondisk.util.PrefsUtil;
import com.selledor.commondiskpj.R;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.TreeSet;

/** The download manager, the settings page, DownloadService and the crash handler. */
@RunWith(RobolectricTestRunner.class)
public class LocalJobsTest extends AppTestSupport {

	@Test
	public void downloadManagerOpensAndDeletesCachedFiles() throws Exception {
		File dir = cache("金山快盘", "alice");
		write(new File(dir, "a.txt"), "aaa");
		write(new File(dir, "b.txt"), "bb");
		openFiles("金山快盘");
		assertEquals("金山快盘", ((TextView) view(R.id.title)).getText().toString());

		tapRow("a.txt");
		assertTrue(top() instanceof FileInfoFragment);
		assertEquals("打开文件", ((TextView) view(R.id.open)).getText().toString());
		tap(R.id.open);
		Intent open = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, open.getAction());
		assertEquals(new File(dir, "a.txt").getAbsolutePath(), open.getData().getPath());
		activity.onBackPressed();
		idle();

		// In delete mode, deleting with nothing selected only toasts. A selected file is removed
		// after the confirm dialog's positive button, and the list reloads with the remaining
		// file.
		tap(R.id.del);
		tap(R.id.selDel);
		assertEquals("请选择要删除的项", ShadowToast.getTextOfLatestToast());
		tapRow("a.txt");
		tap(R.id.selDel);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals("删除成功", ShadowToast.getTextOfLatestToast());
		assertEquals("b.txt\n", names());
		assertFalse(new File(dir, "a.txt").exists());
	}

	@Test
	public void folderIsPerDiskAndUserWithoutUnfinishedDownloads() throws Exception {
		write(new File(cache("金山快盘", "alice"), "mine.txt"), "x");
		// Only the logged-in user's folder of the opened disk is listed, and a file ending in
		// .tmpdisk is left out.
		write(new File(cache("金山快盘", "alice"), "part.txt.tmpdisk"), "x");
		write(new File(cache("金山快盘", "bob"), "bobs.txt"), "x");
		write(new File(cache("115网盘", "alice"), "other.txt"), "x");
		openFiles("金山快盘");
		assertEquals("mine.txt\n", names());
	}

	@Test
	public void selectAllInvertAndCancel() throws Exception {
		File dir = cache("金山快盘", "alice");
		write(new File(dir, "a.txt"), "a");
		write(new File(dir, "b.txt"), "b");
		openFiles("金山快盘");
		tap(R.id.del);
		tap(R.id.selAll);
		assertEquals("a.txt\nb.txt\n", selected());
		// selNor inverts the selection: with every row selected it clears them all, and with only
		// a.txt tapped it leaves b.txt selected. selCancel clears the selection and hides the
		// delete bar.
		tap(R.id.selNor);
		assertEquals("", selected());
		tapRow("a.txt");
		tap(R.id.selNor);
		assertEquals("b.txt\n", selected());
		tap(R.id.selCancel);
		assertEquals("", selected());
		assertEquals(View.GONE, view(R.id.delLayout).getVisibility());
	}

	@Test
	public void settingsClearAccountsThenLoginState() {
		launchSeen();
		PrefsUtil.putPref("Username金山快盘", "alice");
		PrefsUtil.putPref("Pwd金山快盘", "secret");
		PrefsUtil.putPref("Disktype", "金山快盘");
		pull(false);
		assertTrue(top() instanceof SearchFragment);
		assertEquals("设置", ((TextView) view(R.id.title)).getText().toString());
		ListView rows = (ListView) view(R.id.list);
		// Row 0 clears the disk's saved user name and password but keeps the current disk type.
		// Row 1 clears only the disk type and keeps the account and the First preference.
		rows.performItemClick(null, 0, 0);
		assertEquals("已清除保存的账号", ShadowToast.getTextOfLatestToast());
		assertEquals("", PrefsUtil.getPref("Username金山快盘") + PrefsUtil.getPref("Pwd金山快盘"));
		assertEquals("金山快盘", PrefsUtil.getPref("Disktype"));
		PrefsUtil.putPref("Username金山快盘", "alice");
		rows.performItemClick(null, 1, 1);
		assertEquals("已清除登录状态", ShadowToast.getTextOfLatestToast());
		assertEquals("", PrefsUtil.getPref("Disktype"));
		assertEquals("alice", PrefsUtil.getPref("Username金山快盘"));
		assertEquals("has", PrefsUtil.getPref("First"));
	}

	@Test
	public void downloadServiceSavesFileAndBroadcastsPercent() throws Exception {
		byte[] body = "0123456789".getBytes("UTF-8");
		// Port 0 lets the system pick a free port, which is read back through getAddress; the
		// handler returns ten fixed bytes with a matching length.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/f", ex -> {
			ex.sendResponseHeaders(200, body.length);
			ex.getResponseBody().write(body);
			ex.close();
		});
		server.start();
		try {
			Intent start = new Intent("com.selledor.d").putExtra("downUrl", "http://127.0.0.1:" + server.getAddress().getPort() + "/f")
					.putExtra("name", "got.txt").putExtra("size", "10");
			// The download finishes in the background, so the test polls the recorded broadcasts
			// until the last one reports 100.00%. It then checks that the first broadcast's action
			// was com.selledor.b and that the file landed in external storage under the given
			// name.
			Robolectric.buildService(DownloadService.class, start).create().startCommand(0, 1);
			List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
			waitFor("the 100% broadcast", () -> !sent.isEmpty() && "100.00%".equals(sent.get(sent.size() - 1).getStringExtra("percent")));
			assertEquals("com.selledor.b", sent.get(0).getAction());
			assertEquals("0123456789", new String(Files.readAllBytes(new File(Environment.getExternalStorageDirectory(), "got.txt").toPath()), "UTF-8"));

			// Called directly, download returns an empty string on success. It returns null for
			// /gone, which matches no server context and so gets an error status.
			DownloadTask task = new DownloadTask(Robolectric.buildService(DownloadService.class).create().get());
			assertEquals("", task.download(start.getStringExtra("downUrl"), "10", "again.txt"));
			assertNull("a failed download", task.download("http://127.0.0.1:" + server.getAddress().getPort() + "/gone", "10", "gone.txt"));
		} finally {
			server.stop(0);
		}
	}

	@Test
	public void crashIsLoggedAndRestartDialogStartsMain() throws Exception {
		launchSeen();
		assertTrue(Thread.getDefaultUncaughtExceptionHandler() == CrashHandler.getInstance());
		File log = new File(CacheDirs.getCachePath(activity, "/log/error.txt"));
		log.delete();
		// Calling uncaughtException directly must write the exception message and the activity's
		// name to log/error.txt in the cache folder, and then show the restart dialog.
		CrashHandler.getInstance().uncaughtException(new Thread("worker"), new RuntimeException("boom"));
		String text = new String(Files.readAllBytes(log.toPath()), "UTF-8");
		assertTrue(text, text.contains("boom") && text.contains("AEntryActivity"));
		waitFor("the restart dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("程序出现了无法处理的错误，请退出！", shadowOf(dialog).getMessage().toString());

		// The button ends the process after starting MainActivity: the exit is refused here.
		Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
		// The refused exit surfaces as a SecurityException, which this temporary default handler
		// records for waitFor. The finally block puts the security manager and the previous
		// handler back for later tests.
		Throwable[] refused = new Throwable[1];
		Thread.setDefaultUncaughtExceptionHandler((t, e) -> refused[0] = e);
		System.setSecurityManager(new NoExit());
		try {
			dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
			waitFor("the exit refused", () -> refused[0] instanceof SecurityException);
		} finally {
			System.setSecurityManager(null);
			Thread.setDefaultUncaughtExceptionHandler(handler);
		}
		Intent restart = shadowOf(activity).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
		assertTrue(restart.getBooleanExtra("killApp", false));
	}

	/**
	 * Allows every permission so the test can go on, but throws on any exit request, with the
	 * status in the message.
	 */
	static class NoExit extends SecurityManager {
		@Override
		public void checkPermission(java.security.Permission perm) {
		}

		@Override
		public void checkExit(int status) {
			throw new SecurityException("exit " + status);
		}
	}

	/** The disk's cache folder for a user; alice is the one logged in. */
	private File cache(String disk, String user) {
		// Always stores alice as the logged-in name, so a folder made for another user is one the
		// app does not list; folders are named by the disk title and the MD5 of the user.
		PrefsUtil.putPref("Username" + disk, "alice");
		return new File(CacheDirs.getCachePath(RuntimeEnvironment.getApplication(), "/" + disk + "/" + HashUtils.md5(user) + "/"));
	}

	/** Pulls the home grid up (download manager) or down (settings). */
	private void pull(boolean up) {
		View grid = view(R.id.grid);
		// Drags from y 300 to 20 for up, or from 20 to 300 for down, then advances the main looper
		// by 600 ms so delayed work posted by the pull runs.
		drag(grid, 100, up ? 300 : 20, 100, up ? 20 : 300);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
	}

	/** Download manager, then the disk's row. */
	private void openFiles(String disk) {
		launchSeen();
		pull(true);
		assertTrue(top() instanceof DiskListFragment);
		ListView disks = (ListView) view(R.id.list);
		// The download manager lists nine disks. The row whose title matches is clicked, with
		// ClickUtils.lastClickTime reset so an earlier click's timestamp cannot suppress it.
		assertEquals(9, disks.getAdapter().getCount());
		for (int i = 0; i < 9; i++)
			if (disk.equals(((Intent) disks.getAdapter().getItem(i)).getStringExtra("title"))) {
				ClickUtils.lastClickTime = 0;
				disks.performItemClick(null, i, i);
			}
		idle();
		assertTrue(top() instanceof LocalFileFragment);
	}

	/** Names of the rows (all, or only the selected ones), sorted, one per line. */
	private String names() {
		return rows(false);
	}

	private String selected() {
		return rows(true);
	}

	private String rows(boolean selectedOnly) {
		// A TreeSet sorts the names and drops duplicates, so the result does not depend on adapter
		// order; rows b.txt and a.txt give a.txt\nb.txt\n.
		TreeSet<String> s = new TreeSet<>();
		for (int i = 0; i < list().getAdapter().getCount(); i++) {
			Intent item = (Intent) list().getAdapter().getItem(i);
			if (!selectedOnly || item.getBooleanExtra("selState", false))
				s.add(item.getStringExtra("name") + "\n");
		}
		return String.join("", s);
	}

}
