package com.selledor.commondisk.response;

import static com.selledor.commondisk.response.Pan115ParserTest.get;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Intent;

import com.selledor.commondisk.AppTestSupport;
import com.selledor.commondisk.util.PrefsUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** The rules the 淘云盘 jobs rest on in TaobaoResponseParser. */
@RunWith(RobolectricTestRunner.class)
public class TaobaoParserTest extends AppTestSupport {
	private final TaobaoResponseParser parser = new TaobaoResponseParser();

	@Test
	public void loginNeedsAnAccessTokenAndKeepsIt() {
		assertEquals("fail", parser.parseLogin("{\"error\":\"invalid_grant\"}").getStringExtra("resultCode"));
		assertEquals("", PrefsUtil.getPref("TaoypApiToken"));
		assertEquals("ok", parser.parseLogin("{\"access_token\":\"t1\"}").getStringExtra("resultCode"));
		assertEquals("t1", PrefsUtil.getPref("TaoypApiToken"));
	}

	@Test
	public void listPutsFoldersFirstAndJoinsNameAndExtension() {
		List list = parser.parseList("{\"files\":[{\"id\":\"161\",\"fileName\":\"a\",\"extension\":\"txt\",\"size\":\"5\",\"modifyTime\":\"m\"}],"
				+ "\"dirs\":[{\"id\":\"462\",\"name\":\"docs\",\"modifyTime\":\"m\"}]}");
		Intent folder = (Intent) list.get(0), file = (Intent) list.get(1);
		assertEquals("folder 462 docs -1", get(folder, "type", "fileId", "name", "size"));
		assertEquals("file 161 a.txt 5", get(file, "type", "fileId", "name", "size"));
	}

	@Test
	public void changesAreOkOnCode60AndPassOtherCodesOn() {
		Intent made = parser.parseCreateFolder("{\"errorCode\":\"60\",\"id\":\"464\"}");
		assertEquals("ok 464 folder", get(made, "resultCode", "fileId", "type"));
		Intent taken = parser.parseCreateFolder("{\"errorCode\":\"20114\"}");
		assertEquals("20114 名称已经存在，请输入一个新名字", get(taken, "resultCode", "resultMsg"));
		Intent renamed = parser.parseRename("{\"errorCode\":\"60\",\"name\":\"new.txt\",\"modifyTime\":\"m\"}");
		assertEquals("ok new.txt", get(renamed, "resultCode", "name"));
		assertEquals("ok", parser.parseDelete(" {} ").getStringExtra("resultCode"));
		assertEquals("fail", parser.parseDelete("{\"errorCode\":\"20111\"}").getStringExtra("resultCode"));
	}

	@Test
	public void downloadAndUploadAnswers() {
		assertEquals("http://yunpan.taobao.com/downloadService.do?token=v1",
				parser.parseDownloadUrl("{\"value\":\"v1\"}").getStringExtra("downUrl"));
		assertNull(parser.parseDownloadUrl("{\"errorCode\":\"20111\"}").getStringExtra("downUrl"));
		assertEquals("ok", parser.parseAck("").getStringExtra("resultCode"));
		assertEquals("ok", parser.parseUploadToken("\n{\"resultCode\":\"60\"}").getStringExtra("resultCode"));
		assertEquals("", parser.parseUploadToken("{\"errorCode\":\"60\"}").getStringExtra("resultCode"));
	}
}
