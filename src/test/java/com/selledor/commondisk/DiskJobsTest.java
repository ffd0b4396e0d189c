/*
 * Runs each end-to-end job once per disk; each parameter row gives the grid title and the server
 * folder name, so every disk's requests and parser go through the same screens. Each test starts
 * with openDisk or openRoot on the tree DiskJobsSupport rebuilds. It then checks both what the
 * list shows and what the server folder holds afterwards. Names containing spaces, "&", "+" and
 * "%" check that typed text reaches the server intact.
 */
package com.selledor.commondisk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.selledor.commondiskpj.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collection;

/**
 * Logging in, browsing, making a folder, renaming, deleting, uploading and opening a remote file, for
 * each disk through its own code path, against the stand-in server.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class DiskJobsTest extends DiskJobsSupport {

	/**
	 * "{0}" names each run after its disk title.
	 */
	@Parameters(name = "{0}")
	public static Collection<Object[]> disks() {
		return Arrays.asList(new Object[][] {
				{ "金山快盘", "kuaipan" },
				{ "115网盘", "115" },
				{ "淘云盘", "taoyp" },
				{ "华为网盘", "huawei" },
				{ "百度云", "baidu" },
				{ "360云盘", "360" },
				{ "新浪微盘", "sina" },
				{ "腾讯微云", "qq" },
				{ "酷盘", "kupan" },
		});
	}

	public DiskJobsTest(String title, String folder) {
		super(title, folder);
	}

	@Test
	public void logIn() throws Exception {
		BaseFragment login = openDisk();
		// Only disks with a password form get the empty-field check and the special-character
		// account; web-login disks log in as alice directly.
		if (login instanceof LoginFragment) {
			logIn("alice", "");
			// An empty password gets the toast and leaves the login page in place.
			assertEquals("账号和密码不能为空", lastToast());
			assertTrue(top() instanceof LoginFragment);
			// Form-reserved characters reach the stand-in's one account as they were typed.
			standin.Disk.account = new String[] { "al+ice&1@mail.cn", "p&ss w+rd%" };
			logIn("al+ice&1@mail.cn", "p&ss w+rd%");
		} else
			logIn("alice", "secret");
		waitFor("the root listing", () -> top() instanceof DiskFileFragment && names().contains("notes.txt"));
		assertTrue(names().contains("docs"));
	}

	@Test
	public void browse() throws Exception {
		openRoot();
		tapRow("docs");
		waitFor("the docs listing", () -> names().contains("readme.txt"));
		assertEquals("docs", ((TextView) view(R.id.title)).getText().toString());

		// Back from a folder must return to the root listing.
		activity.onBackPressed();
		idle();
		assertTrue(names().contains("notes.txt"));

		tapRow("docs");
		waitFor("the docs listing", () -> names().contains("readme.txt"));
		// The page's own back button asks through a dialog, and item 0 leads back to the root
		// listing, as the notes.txt check shows.
		tap(R.id.ibBack);
		chooseInDialog(0);
		assertTrue(names().contains("notes.txt"));

		write(serverFile("fresh.txt"), "new on the server");
		// Dragging the list 550 px downward from y 50 must trigger a refresh that picks up the
		// file written straight into the server folder.
		drag(view(R.id.pull), 100, 50, 100, 600);
		waitFor("the refreshed listing", () -> names().contains("fresh.txt"));
	}

	@Test
	public void newFolder() throws Exception {
		openRoot();
		tap(R.id.mkdir);
		// Spaces alone count as empty: the toast shows and currentName stays null, so no request
		// was made.
		enter("  ");
		assertEquals("不能为空", lastToast());
		assertNull("no request", ((DiskFileFragment) top()).currentName);
		tap(R.id.mkdir);
		enter("my photos & more+1");
		// The new folder must appear as the first row, ahead of the existing entries.
		waitFor("the new folder", () -> names().startsWith("my photos & more+1\n"));
		assertTrue(serverFile("my photos & more+1").isDirectory());
		write(serverFile("my photos & more+1/in.txt"), "in");
		tapRow("my photos & more+1");
		waitFor("the new folder's listing", () -> names().equals("in.txt\n"));
	}

	@Test
	public void rename() throws Exception {
		openRoot();
		// Item 0 of the long-press menu is rename.
		longPressRow("old.txt");
		chooseInDialog(0);
		enter("");
		assertEquals("不能为空", lastToast());
		assertNull("no request", ((DiskFileFragment) top()).currentName);
		longPressRow("old.txt");
		chooseInDialog(0);
		enter("new & renamed+1.txt");
		waitFor("the renamed row", () -> names().contains("new & renamed+1.txt\n") && !names().contains("old.txt"));
		assertTrue(serverFile("new & renamed+1.txt").isFile());
		assertFalse(serverFile("old.txt").exists());
	}

	@Test
	public void deleteTwo() throws Exception {
		openRoot();
		tap(R.id.del);
		tapRow("notes.txt");
		tapRow("old.txt");
		tap(R.id.selDel);
		// The negative button cancels, so both selected rows stay.
		confirmDialog(DialogInterface.BUTTON_NEGATIVE);
		assertTrue(names().contains("notes.txt"));

		// selCancel leaves the first selection before a fresh one of docs and notes.txt.
		tap(R.id.selCancel);
		tap(R.id.del);
		tapRow("docs");
		tapRow("notes.txt");
		tap(R.id.selDel);
		confirmDialog(DialogInterface.BUTTON_POSITIVE);
		// "docs\n" rather than "docs", so only the whole row name counts.
		waitFor("the rows gone", () -> !names().contains("notes.txt") && !names().contains("docs\n"));
		assertTrue(names().contains("old.txt"));
		assertFalse(serverFile("notes.txt").exists());
		assertFalse(serverFile("docs").exists());
	}

	@Test
	public void upload() throws Exception {
		// One byte over 8 MB must be refused with the size toast before any upload starts.
		File big = localFile("big.bin", 8 * 1024 * 1024 + 1);
		File local = localFile("up & load+1.txt", 20000);
		openRoot();
		tap(R.id.upload);
		assertTrue(top() instanceof FileSelectFragment);
		pickLocal(big.getName());
		tap(R.id.upload);
		assertEquals("文件太大，请上传小于6M的文件", lastToast());
		// Back returns to the file list for the second pick.
		activity.onBackPressed();
		idle();

		pickLocal(local.getName());
		// The watcher is attached before the tap so every progress text is captured; the last one
		// must read 100.00%.
		StringBuilder shown = texts(R.id.upload);
		tap(R.id.upload);
		waitFor("上传成功", () -> "上传成功".equals(lastToast()));
		assertTrue(shown.toString(), shown.toString().contains("正在上传...(100.00%)"));
		// The server copy must match the local file byte for byte.
		assertArrayEquals(Files.readAllBytes(local.toPath()), Files.readAllBytes(serverFile("up & load+1.txt").toPath()));
	}

	@Test
	public void openRemoteFile() throws Exception {
		openRoot();
		tapRow("notes.txt");
		assertTrue(top() instanceof FileInfoFragment);
		TextView open = (TextView) view(R.id.open);
		StringBuilder shown = texts(R.id.open);
		tap(R.id.open);
		// The button text turning back to the open label marks the end of the download.
		waitFor("the download", () -> open.getText().toString().equals("打开文件"));
		assertTrue(shown.toString(), shown.toString().contains("100.00%"));
		File cached = new File(cacheDir("alice"), "notes.txt");
		assertEquals("some notes", new String(Files.readAllBytes(cached.toPath()), "UTF-8"));
		tap(R.id.open);
		// A second tap on the downloaded file starts a view intent instead of downloading again.
		assertEquals(Intent.ACTION_VIEW, shadowOf(activity).getNextStartedActivity().getAction());

		activity.onBackPressed();
		idle();
		// With the server copy deleted, opening must rely on the cached file: the button already
		// shows the open label, and the view intent points at the cached path.
		serverFile("notes.txt").delete();
		tapRow("notes.txt");
		assertEquals("打开文件", ((TextView) view(R.id.open)).getText().toString());
		tap(R.id.open);
		Intent view = shadowOf(activity).getNextStartedActivity();
		assertEquals(cached.getAbsolutePath(), view.getData().getPath());
	}

	/** Every text a view shows from now on, one per line. */
	private StringBuilder texts(int id) {
		// Appends the text after each change, one per line, so passing progress texts that later
		// ones overwrite can still be checked.
		StringBuilder shown = new StringBuilder();
		((TextView) view(id)).addTextChangedListener(new android.text.TextWatcher() {
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			public void afterTextChanged(android.text.Editable s) {
				shown.append(s).append('\n');
			}
		});
		return shown;
	}

	private void pickLocal(String name) {
		android.widget.ListView files = (android.widget.ListView) view(R.id.list);
		for (int i = 0; i < files.getAdapter().getCount(); i++) {
			if (name.equals(((Intent) files.getAdapter().getItem(i)).getStringExtra("name"))) {
				// Zeroed so this click is not held back by the time of the previous one.
				com.selledor.commondisk.util.ClickUtils.lastClickTime = 0;
				files.performItemClick(null, i, i);
				idle();
				// Picking a local file must open the upload page.
				assertTrue(top() instanceof UploadFragment);
				return;
			}
		}
		throw new AssertionError("no local file " + name);
	}
}
