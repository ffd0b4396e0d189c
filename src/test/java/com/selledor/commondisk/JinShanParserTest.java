/*
 * Feeds canned answer strings to JinShanParser and checks the Intents it returns, whose string
 * extras are what callers read. Login takes several steps: a form answer with state ok starts a
 * follow-up request through the listener set on DiskApiHolder.instance. The later home answer then
 * stores the session cookie. The tests share only the parser and the static holders it reads.
 */
package com.selledor.commondisk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.selledor.commondisk.c.cloud.DiskApiHolder;
import com.selledor.commondisk.c.cloud.KuaipanApiImpl;
import com.selledor.commondisk.net.CookieHolder;
import com.selledor.commondisk.net.DiskCallback;
import com.selledor.commondisk.response.JinShanParser;
import com.selledor.commondisk.util.PrefsUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** The 金山快盘 answers the jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class JinShanParserTest extends AppTestSupport {
	private final JinShanParser parser = new JinShanParser();

	@Test
	public void loginNeedsTheHomeCookieAndOpensHomeAfterTheForm() {
		final List<Integer> sent = new ArrayList<Integer>();
		// The parser sends the next login step through this static instance, so the instance and
		// its listener must be set before parseLogin; the listener records each started request
		// type.
		DiskApiHolder.instance = new KuaipanApiImpl();
		DiskApiHolder.instance.setListener(new DiskCallback() {
			public void onTaskResult(int type, String rawResponse, String rawError) {
			}

			public void onTaskStart(int type) {
				sent.add(type);
			}
		});
		Intent step = parser.parseLogin("{\"state\":\"ok\"}");
		assertEquals("ok.1", step.getStringExtra("resultCode"));
		// An ok form answer gives the intermediate code ok.1 and starts exactly one request, of
		// type 0.
		assertEquals("[0]", sent.toString());

		assertEquals("登录失败", parser.parseLogin("{\"state\":\"fail\"}").getStringExtra("resultMsg"));

		// The home answer copies whatever CookieHolder.cookie holds into the saved preference, so
		// it is set first.
		CookieHolder.cookie = "kpsid=1;_et=2";
		assertEquals("ok", parser.parseLogin("home").getStringExtra("resultCode"));
		assertEquals("kpsid=1;_et=2", PrefsUtil.getPref("JinShanApiCookies"));
	}

	@Test
	public void listPutsFoldersFirstAndDropsTheFilesOnABrokenEntry() {
		List list = parser.parseList("{\"xLive\":{\"file\":[" + entry("file", "a.txt", "1") + "," + entry("folder", "b", "2") + "]}}");
		assertEquals("b", ((Intent) list.get(0)).getStringExtra("name"));
		assertEquals("a.txt", ((Intent) list.get(1)).getStringExtra("name"));
		// The trailing entry has no name or id; the files gathered so far are dropped while the
		// folder already placed survives.
		List broken = parser.parseList("{\"xLive\":{\"file\":[" + entry("file", "a.txt", "1") + "," + entry("folder", "b", "2") + ",{\"type\":\"file\"}]}}");
		assertEquals(1, broken.size());
		assertEquals("b", ((Intent) broken.get(0)).getStringExtra("name"));
	}

	@Test
	public void folderRenameAndDeleteResults() {
		assertEquals("文件夹已存在", parser.parseCreateFolder("{\"xLive_attr\":{\"result\":\"targetExist\"}}").getStringExtra("resultMsg"));
		assertEquals("", parser.parseCreateFolder("<html>").getStringExtra("resultCode"));

		// okIds lists only the entries whose result is ok, each followed by a comma; an answer
		// whose only entry failed reports resultCode fail.
		Intent deleted = parser.parseDelete("[{\"fileId\":\"k1\",\"result\":\"ok\"},{\"fileId\":\"k2\",\"result\":\"fail\"}]");
		assertEquals("k1,", deleted.getStringExtra("okIds"));
		assertEquals("fail", parser.parseDelete("[{\"fileId\":\"k2\",\"result\":\"fail\"}]").getStringExtra("resultCode"));

		Intent missing = parser.parseRename("{\"result\":\"targetNotExist\"}");
		assertEquals("文件不存在", missing.getStringExtra("resultMsg"));
		assertFalse(missing.hasExtra("name"));
	}

	private static String entry(String type, String name, String id) {
		return "{\"type\":\"" + type + "\",\"modTime\":\"1\",\"name\":\"" + name + "\",\"fileId\":\"" + id + "\",\"size\":\"3\"}";
	}
}
