package com.selledor.commondisk.response;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Intent;

import com.selledor.commondisk.AppTestSupport;
import com.selledor.commondisk.c.cloud.Cloud115Api;
import com.selledor.commondisk.net.CookieHolder;
import com.selledor.commondisk.util.PrefsUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** The rules the 115网盘 jobs rest on in Pan115ResponseParser. */
@RunWith(RobolectricTestRunner.class)
public class Pan115ParserTest extends AppTestSupport {
	private final Pan115ResponseParser parser = new Pan115ResponseParser();

	@Test
	public void loginIsOkOnlyForStateTrueAndThenKeepsTheCookie() {
		CookieHolder.cookie = "UID=abc";
		assertEquals("false", parser.parseLogin("{\"state\":false}").getStringExtra("resultCode"));
		assertEquals("", PrefsUtil.getPref("Wp115ApiCookies"));
		Intent ok = parser.parseLogin("{\"state\":true}");
		assertEquals("ok 登录成功", get(ok, "resultCode", "resultMsg"));
		assertEquals("UID=abc", PrefsUtil.getPref("Wp115ApiCookies"));
	}

	@Test
	public void listTellsFilesByFidAndStopsAtAnIncompleteEntry() {
		List list = parser.parseList("{\"data\":[{\"cid\":\"7\",\"n\":\"docs\",\"t\":\"t1\",\"pc\":\"pc7\"},"
				+ "{\"fid\":\"8\",\"cid\":\"0\",\"n\":\"a.txt\",\"s\":\"12\",\"t\":\"t2\",\"pc\":\"pc8\"},{\"fid\":\"9\",\"n\":\"b.txt\"},"
				+ "{\"cid\":\"10\",\"n\":\"late\",\"t\":\"t3\",\"pc\":\"pc10\"}]}");
		assertEquals(2, list.size());
		Intent folder = (Intent) list.get(0), file = (Intent) list.get(1);
		assertEquals("folder 7 -1", get(folder, "type", "fileId", "size"));
		assertEquals("file 8 12 pc8 a.txt", get(file, "type", "fileId", "size", "downOthers", "name"));
	}

	@Test
	public void changesNeedStateTrueAndAnErrorField() {
		Intent made = parser.parseCreateFolder("{\"state\":true,\"error\":\"\",\"cid\":\"11\"}");
		assertEquals("ok 11 folder", get(made, "resultCode", "fileId", "type"));
		Intent taken = parser.parseCreateFolder("{\"state\":false,\"error\":\"已存在\"}");
		assertEquals("false 已存在", get(taken, "resultCode", "resultMsg"));
		assertEquals("true", parser.parseDelete("{\"state\":true}").getStringExtra("resultCode"));
		assertEquals("ok", parser.parseDelete("{\"state\":true,\"error\":\"\"}").getStringExtra("resultCode"));
		Intent renamed = parser.parseRename("{\"state\":true,\"error\":\"\",\"file_name\":\"new.txt\"}");
		assertEquals("ok new.txt", get(renamed, "resultCode", "name"));
	}

	@Test
	public void downloadLinkIsTheAnchorBeforeTarget() {
		Intent link = parser.parseDownloadUrl("<div><a href=\"http://115.com/dl/x?a=1&b=2\" target=\"_blank\">下载</a></div>");
		assertEquals("ok http://115.com/dl/x?a=1&b=2 115disk", get(link, "resultCode", "downUrl", "cookie"));
		Intent none = parser.parseDownloadUrl("{\"state\":false}");
		assertEquals("", none.getStringExtra("resultCode"));
		assertNull(none.getStringExtra("downUrl"));
	}

	@Test
	public void uploadTakesTheUrlOnceFromTheCallbackAndChecksState() {
		Cloud115Api.uploadUrl = "";
		assertEquals("fail", parser.parseAck("{\"url\":\"http://u/1\"}").getStringExtra("resultCode"));
		assertEquals("ok", parser.parseAck("json({\"state\":true,\"url\":\"http://u/1\"})").getStringExtra("resultCode"));
		assertEquals("ok", parser.parseAck("json({\"url\":\"http://u/2\"})").getStringExtra("resultCode"));
		assertEquals("http://u/1", Cloud115Api.uploadUrl);
		Cloud115Api.uploadUrl = "";
		assertEquals("ok", parser.parseUploadToken("\n{\"state\":true}").getStringExtra("resultCode"));
		assertEquals("fail", parser.parseUploadToken("{\"state\":false}").getStringExtra("resultCode"));
	}

	/** The named extras, joined with spaces. */
	static String get(Intent i, String... names) {
		String s = "";
		for (String name : names)
			s += (s.length() > 0 ? " " : "") + i.getStringExtra(name);
		return s;
	}
}
