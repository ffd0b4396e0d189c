package com.selledor.commondisk.response;

import static com.selledor.commondisk.response.Pan115ParserTest.get;
import static org.junit.Assert.assertEquals;

import android.content.Intent;

import com.selledor.commondisk.AppTestSupport;
import com.selledor.commondisk.c.cloud.Cloud360Api;
import com.selledor.commondisk.c.cloud.DiskApiHolder;
import com.selledor.commondisk.net.CookieHolder;
import com.selledor.commondisk.util.PrefsUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** The rules the 360云盘 jobs rest on in Wp360ResponseParser; its login steps are recorded, not sent. */
@RunWith(RobolectricTestRunner.class)
public class Wp360ParserTest extends AppTestSupport {
	private final Wp360ResponseParser parser = new Wp360ResponseParser();

	@Test
	public void loginStepsTellTheNextStepAndAskForACaptcha() {
		final StringBuilder steps = new StringBuilder();
		DiskApiHolder.instance = new Cloud360Api() {
			public void submitLogin() {
				steps.append("login;");
			}

			public void loadLoginPage() {
				steps.append("page;");
			}

			public void fetchCaptcha(String url) {
				steps.append("captcha " + url + ";");
			}
		};
		assertEquals("ok.1", parser.parseLogin("login.setSigCallback({\"errno\":0,\"token\":\"tk1\"})").getStringExtra("resultCode"));
		assertEquals("tk1", PrefsUtil.getPref("Wp360ApiToken"));
		Intent captcha = parser.parseLogin("Qi({\"errno\":\"78000\",\"errmsg\":\"请输入验证码\",\"capturl\":\"http:\\\\/\\\\/login.360.cn\\\\/?o=captcha\"})");
		assertEquals("78000 请输入验证码", get(captcha, "resultCode", "resultMsg"));
		Intent ok2 = parser.parseLogin("Qi({\"errno\":0,\"errmsg\":\"\",\"userinfo\":{\"qid\":\"100\"}})");
		assertEquals("ok.2 ", get(ok2, "resultCode", "resultMsg"));
		assertEquals("100", PrefsUtil.getPref("key_Wp360ApiQid"));
		CookieHolder.cookie = "T=1;token=s9";
		assertEquals("ok", parser.parseLogin("").getStringExtra("resultCode"));
		assertEquals("s9 T=1;token=s9", PrefsUtil.getPref("Wp360ApiToken") + " " + PrefsUtil.getPref("Wp360ApiCookies"));
		assertEquals("login;captcha http://login.360.cn/?o=captcha;page;", steps.toString());
	}

	@Test
	public void listUsesPathsAndMarksFoldersByIsDir() {
		List list = parser.parseList("{\"data\":[{\"path\":\"/docs/\",\"oriName\":\"docs\",\"mtime\":\"m\",\"isDir\":0},{\"oriName\":\"x\"},"
				+ "{\"path\":\"/a.txt\",\"oriName\":\"a.txt\",\"mtime\":\"m\",\"oriSize\":\"5\"}]}");
		assertEquals(2, list.size());
		Intent folder = (Intent) list.get(0), file = (Intent) list.get(1);
		assertEquals("folder /docs/ -1", get(folder, "type", "fileId", "size"));
		assertEquals("file /a.txt 5", get(file, "type", "fileId", "size"));
	}

	@Test
	public void changesAreOkOnErrnoZeroAndShowErrmsgOtherwise() {
		Intent made = parser.parseCreateFolder("{\"errno\":\"0\"}");
		assertEquals("ok /", get(made, "resultCode", "gcid"));
		Intent taken = parser.parseCreateFolder("{\"errno\":\"1\",\"errmsg\":\"已存在\"}");
		assertEquals("fail 已存在", get(taken, "resultCode", "resultMsg"));
		assertEquals("ok", parser.parseRename("{\"errno\":0}").getStringExtra("resultCode"));
		assertEquals("fail", parser.parseDelete("{\"errno\":\"1\",\"errmsg\":\"x\"}").getStringExtra("resultCode"));
	}

	@Test
	public void downloadAndUploadAnswers() {
		PrefsUtil.putPref("Wp360ApiCookies", "token=s9");
		Intent link = parser.parseDownloadUrl("{\"errno\":\"0\",\"data\":{\"download_url\":\"http:\\\\/\\\\/c26\\\\/dl\\\\/1\"}}");
		assertEquals("ok http://c26/dl/1 token=s9", get(link, "resultCode", "downUrl", "cookie"));
		assertEquals("fail", parser.parseDownloadUrl("{\"errno\":\"1\",\"errmsg\":\"x\"}").getStringExtra("resultCode"));
		assertEquals("ok", parser.parseAck("{\"errno\":\"0\",\"data\":{\"tk\":\"a1\"}}").getStringExtra("resultCode"));
		assertEquals("a1", Cloud360Api.token);
		Intent uploaded = parser.parseUploadToken("\n{\"errno\":\"0\",\"data\":{\"tk\":\"b2\"}}");
		assertEquals("ok b2", get(uploaded, "resultCode", "tk"));
		assertEquals("ok", parser.parseCheckResult("{\"errno\":\"0\"}").getStringExtra("resultCode"));
	}
}
