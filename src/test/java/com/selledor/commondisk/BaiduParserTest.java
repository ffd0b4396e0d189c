/*
 * Feeds BaiduParser hand-made answers and checks the result Intents: resultCode and resultMsg
 * through HuaweiParserTest.assertResult, plus each parse's own extras. parseList also writes the
 * static BaiduDiskApi.bdstoken, so the list test clears it first. Robolectric supplies the Android
 * classes, and AppTestSupport resets prefs state before each test.
 */
package com.selledor.commondisk;

import static com.selledor.commondisk.HuaweiParserTest.assertResult;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.selledor.commondisk.c.cloud.BaiduDiskApi;
import com.selledor.commondisk.net.CookieHolder;
import com.selledor.commondisk.response.BaiduParser;
import com.selledor.commondisk.util.PrefsUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BaiduParserTest extends AppTestSupport {
	private final BaiduParser parser = new BaiduParser();
	/**
	 * Two entries shared by the home page and API answer checks: a folder (isdir 1, no size) and a
	 * file of size 3.
	 */
	private static final String ITEMS = "[{\"fs_id\":7,\"path\":\"/docs\",\"server_filename\":\"docs\",\"isdir\":1,\"server_mtime\":5},"
			+ "{\"fs_id\":8,\"path\":\"/a.txt\",\"server_filename\":\"a.txt\",\"isdir\":0,\"size\":3,\"server_mtime\":6}]";

	@Test
	public void loginSucceedsOnlyOnAnEmptyBodyAndKeepsTheCookies() {
		CookieHolder.cookie = "BDUSS=b1";
		// Only an empty body counts as success, and the cookie then in CookieHolder is stored
		// under the "BaiduApiCookies" pref.
		assertResult("ok", "登录成功", parser.parseLogin(""));
		assertEquals("BDUSS=b1", PrefsUtil.getPref("BaiduApiCookies"));
		assertResult("fail", "登录失败", parser.parseLogin("<html>wrong password</html>"));
	}

	@Test
	public void listReadsTheHomePageAndTheApiAnswer() {
		// Cleared first so the later check proves the token came from this page.
		BaiduDiskApi.bdstoken = "";
		// Forty spaces and a newline separate the token from the list. The list JSON is escaped
		// inside a quoted script string, so the parse must find the token and then unescape the
		// list.
		String page = "<html><script>var bdstoken=\"tok123\";" + String.format("%40s", "") + "\nvar list=\""
				+ ITEMS.replace("\"", "\\\"") + "\";</script></html>";
		List home = parser.parseList(page);
		assertEquals("tok123", BaiduDiskApi.bdstoken);
		assertEquals(2, home.size());
		Intent docs = (Intent) home.get(0), file = (Intent) home.get(1);
		// fileId is the path and downOthers the fs_id, and a folder's size is "-1", e.g.
		// "docs|/docs|folder|-1|7".
		assertEquals("docs|/docs|folder|-1|7", docs.getStringExtra("name") + "|" + docs.getStringExtra("fileId") + "|"
				+ docs.getStringExtra("type") + "|" + docs.getStringExtra("size") + "|" + docs.getStringExtra("downOthers"));
		assertEquals("a.txt|/a.txt|file|3|8", file.getStringExtra("name") + "|" + file.getStringExtra("fileId") + "|"
				+ file.getStringExtra("type") + "|" + file.getStringExtra("size") + "|" + file.getStringExtra("downOthers"));

		List api = parser.parseList("{\"errno\":0,\"list\":" + ITEMS + "}");
		assertEquals("a.txt", ((Intent) api.get(1)).getStringExtra("name"));
		// An API answer carries no token, so the one read from the home page is left in place.
		assertEquals("tok123", BaiduDiskApi.bdstoken);
		// A page with neither the script nor JSON gives an empty list rather than null.
		assertTrue(parser.parseList("<html>login</html>").isEmpty());
	}

	@Test
	public void newFolderIsNamedByTheLastPathSegment() {
		Intent made = parser.parseCreateFolder("{\"errno\":0,\"path\":\"/docs/new\",\"isdir\":1,\"mtime\":9}");
		assertResult("ok", "创建成功", made);
		// The name is the text after the last slash, so "/docs/new" gives "new"; modTime comes
		// from mtime.
		assertEquals("/docs/new|new|9", made.getStringExtra("fileId") + "|" + made.getStringExtra("name") + "|" + made.getStringExtra("modTime"));
		Intent refused = parser.parseCreateFolder("{\"errno\":-8}");
		assertResult("fail", "创建失败", refused);
		assertFalse(refused.hasExtra("fileId"));
	}

	@Test
	public void deleteListsThePathsThatWentAndRenameReadsErrno() {
		Intent all = parser.parseDelete("{\"errno\":0,\"info\":[{\"path\":\"/a\",\"errno\":0},{\"path\":\"/b\",\"errno\":0}]}");
		assertResult("ok", "删除成功", all);
		// okIds joins, with a trailing comma, each path whose own errno is 0. It does so even when
		// the overall errno marks failure, as the second case shows.
		assertEquals("/a,/b,", all.getStringExtra("okIds"));
		Intent some = parser.parseDelete("{\"errno\":12,\"info\":[{\"path\":\"/a\",\"errno\":0},{\"path\":\"/b\",\"errno\":-9}]}");
		assertResult("fail", "删除失败", some);
		assertEquals("/a,", some.getStringExtra("okIds"));
		assertResult("ok", "重命名成功", parser.parseRename("{\"errno\":0}"));
		assertResult("fail", "重命名失败", parser.parseRename("{\"errno\":-9}"));
	}

	@Test
	public void downloadUrlIsTheLinkInTheDownloadBox() {
		// The first link on the page lies outside the download box, so the parse must pick the one
		// inside it; "&amp;" comes back as "&".
		String page = "<a href=\"/home\">home</a><div class=\"download-box\">\n<a href=\"https://h/f?a=1&amp;b=2\" id=\"fileDownload\">下载</a></div>";
		assertEquals("https://h/f?a=1&b=2", parser.parseDownloadUrl(page).getStringExtra("downUrl"));
		assertEquals("ok", parser.parseDownloadUrl(page).getStringExtra("resultCode"));
		// With no download box, downUrl is an empty string and resultCode is "fail".
		assertEquals("", parser.parseDownloadUrl("<html>gone</html>").getStringExtra("downUrl"));
		assertEquals("fail", parser.parseDownloadUrl("<html>gone</html>").getStringExtra("resultCode"));
	}

	@Test
	public void uploadAnswerNeedsAnMd5AndTheCommitIsAlwaysOk() {
		// The answer starts with a newline. A body without md5 gives an empty resultCode rather
		// than "fail".
		assertResult("ok", "", parser.parseUploadToken("\n{\"path\":\"/u.txt\",\"md5\":\"abc\"}"));
		assertResult("", "", parser.parseUploadToken("\n{\"error_code\":31061}"));
		// The commit parse reports ok even for an empty body.
		assertResult("ok", "", parser.parseCheckResult(""));
	}
}
