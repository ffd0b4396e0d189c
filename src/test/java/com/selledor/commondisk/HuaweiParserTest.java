/*
 * Checks HuaweiParser against hand-made answers, reading result codes and messages through
 * assertResult, which BaiduParserTest also uses. Parses that read the static HuaweiDiskApi fields
 * currentPath and fileHash, or DiskApiHolder.instance, have those fields set first. AppTestSupport
 * clears the holder before each test, so the recording API installed in the login test does not
 * carry over.
 */
package com.selledor.commondisk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.selledor.commondisk.c.cloud.DiskApiHolder;
import com.selledor.commondisk.c.cloud.HuaweiDiskApi;
import com.selledor.commondisk.net.CookieHolder;
import com.selledor.commondisk.response.HuaweiParser;
import com.selledor.commondisk.util.PrefsUtil;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class HuaweiParserTest extends AppTestSupport {
	private final HuaweiParser parser = new HuaweiParser();

	/**
	 * Both extras are compared exactly, so an expected "" fails when the extra is missing (null).
	 */
	static void assertResult(String code, String msg, Intent result) {
		assertEquals(code, result.getStringExtra("resultCode"));
		assertEquals(msg, result.getStringExtra("resultMsg"));
	}

	@Test
	public void loginGoesOnWithTheKeyThenKeepsTheCookies() {
		final List<String> keys = new ArrayList<String>();
		// A subclass that records each key instead of sending a request, showing whether the parse
		// went on to the second login step.
		DiskApiHolder.instance = new HuaweiDiskApi() {
			@Override
			public void loginWithKey(String key) {
				keys.add(key);
			}
		};
		// Retcode 0 with a key gives "ok.before" and passes the key on. Any other retcode comes
		// back as the result code itself, and a body that is not JSON gives "fail".
		assertResult("ok.before", "", parser.parseLogin("{\"retcode\":\"0\",\"k\":\"key1\"}"));
		assertEquals(Arrays.asList("key1"), keys);
		assertResult("1", "登录失败", parser.parseLogin("{\"retcode\":\"1\"}"));
		assertResult("fail", "登录失败", parser.parseLogin("<html>"));
		// Only the first answer led to a key call.
		assertEquals(1, keys.size());

		CookieHolder.cookie = "session=s1;secret=x";
		// An empty body is the final success, and the whole cookie string is kept under
		// "HuaweiApiCookies".
		assertResult("ok", "登录成功", parser.parseLogin(""));
		assertEquals("session=s1;secret=x", PrefsUtil.getPref("HuaweiApiCookies"));
	}

	@Test
	public void listPutsFoldersFirstWithPathIdsSystemFlagsAndLinks() {
		// fileIds are built by joining this path and each entry's name.
		HuaweiDiskApi.currentPath = "/Netdisk/docs";
		List list = parser.parseList("{\"childList\":[{\"name\":\"a.txt\",\"type\":\"File\",\"modifyTime\":\"5\",\"size\":\"3\",\"url\":\"http://h/a\"},"
				+ "{\"name\":\"sub\",\"type\":\"Directory\",\"modifyTime\":\"6\"},"
				+ "{\"name\":\"sys\",\"type\":\"Directory\",\"modifyTime\":\"7\",\"dbank_systemType\":\"0\"}]}");
		assertEquals(3, list.size());
		// Folders come before files, keeping their own order: sub, then sys, then a.txt, though
		// a.txt came first in the answer.
		Intent sub = (Intent) list.get(0), sys = (Intent) list.get(1), file = (Intent) list.get(2);
		assertEquals("/Netdisk/docs/sub", sub.getStringExtra("fileId"));
		assertEquals("folder", sub.getStringExtra("type"));
		assertEquals("-1", sub.getStringExtra("size"));
		// A default of true makes a missing extra fail. Only the entry with dbank_systemType "0"
		// is marked as system.
		assertFalse(sub.getBooleanExtra("isSystem", true));
		assertEquals("", sub.getStringExtra("downUrl"));
		assertTrue(sys.getBooleanExtra("isSystem", false));
		assertEquals("/Netdisk/docs/a.txt", file.getStringExtra("fileId"));
		assertEquals("file", file.getStringExtra("type"));
		assertEquals("3", file.getStringExtra("size"));
		assertEquals("http://h/a", file.getStringExtra("downUrl"));
		// The download link is the listing's: the link answer gives none.
		assertNull(parser.parseDownloadUrl("ok").getStringExtra("downUrl"));
		assertTrue(parser.parseList("<html>").isEmpty());
	}

	@Test
	public void newFolderIdIsItsPathInTheListedFolder() {
		// The id is the successList name as given, which is already a full path.
		Intent made = parser.parseCreateFolder("{\"successList\":[{\"name\":\"/Netdisk/photos\",\"type\":\"Directory\"}],\"failList\":[]}");
		assertResult("ok", "创建成功", made);
		assertEquals("/Netdisk/photos", made.getStringExtra("fileId"));
		assertEquals("folder", made.getStringExtra("type"));
		Intent refused = parser.parseCreateFolder("{\"successList\":[],\"failList\":[{\"name\":\"photos\"}]}");
		assertResult("fail", "创建失败", refused);
		assertFalse(refused.hasExtra("fileId"));
	}

	@Test
	public void deleteRenameAndCommitNeedASuccessList() {
		// done has a path in successList and none only in failList; delete, rename and the commit
		// check all decide on that.
		String done = "{\"successList\":[\"/Netdisk/a\"],\"failList\":[]}";
		String none = "{\"successList\":[],\"failList\":[\"/Netdisk/a\"]}";
		assertResult("ok", "删除成功", parser.parseDelete(done));
		assertResult("fail", "删除失败", parser.parseDelete(none));
		assertResult("ok", "重命名成功", parser.parseRename(done));
		assertResult("fail", "重命名失败", parser.parseRename("<html>"));
		assertResult("ok", "", parser.parseCheckResult(done));
		// The commit check gives an empty code, not "fail", when nothing succeeded.
		assertResult("", "", parser.parseCheckResult(none));
	}

	@Test
	public void uploadTokenCarriesTheFiledataAndTheFileHash() throws Exception {
		// The token's md5 is taken from this static, not from the answer.
		HuaweiDiskApi.fileHash = "abc";
		Intent token = parser.parseUploadToken("{\"Filedata\":{\"name\":\"u.txt\",\"sig\":\"s\",\"size\":\"4\",\"ts\":\"9\",\"path\":\"/up/u.txt\"}}");
		assertResult("ok", "", token);
		// tk is a JSON array string whose first object holds the answer's fields, with type fixed
		// to "File" and url taken from path.
		JSONObject tk = new JSONArray(token.getStringExtra("tk")).getJSONObject(0);
		assertEquals("u.txt|s|File|4|abc|9|/up/u.txt", tk.getString("name") + "|" + tk.getString("sig") + "|" + tk.getString("type") + "|"
				+ tk.getString("size") + "|" + tk.getString("md5") + "|" + tk.getString("ts") + "|" + tk.getString("url"));
		// A Filedata without its other fields gives an empty result code and message.
		assertResult("", "", parser.parseUploadToken("{\"Filedata\":{\"name\":\"u.txt\"}}"));
	}
}
