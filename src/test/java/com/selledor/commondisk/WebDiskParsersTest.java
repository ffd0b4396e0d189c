/*
 * Feeds hand-built answer strings to three response parsers and checks the Intents they return
 * through their string extras. Some parsers also read or write shared state: saved preferences
 * such as the root key and session token, static fields on the disk classes such as the current
 * folder key and upload URL, and CookieHolder. Each test sets that state first, since results
 * depend on it. The helpers build entry JSON and flatten a parsed list into name, fileId, type and
 * size for a single comparison.
 */
package com.selledor.commondisk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Intent;

import com.selledor.commondisk.c.cloud.KanboxDisk;
import com.selledor.commondisk.c.cloud.WeiboDisk;
import com.selledor.commondisk.c.cloud.WeiyunDisk;
import com.selledor.commondisk.net.CookieHolder;
import com.selledor.commondisk.response.KupanResponseParser;
import com.selledor.commondisk.response.QQResponseParser;
import com.selledor.commondisk.response.SinaResponseParser;
import com.selledor.commondisk.util.PrefsUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** The 新浪微盘, 腾讯微云 and 酷盘 answers the jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class WebDiskParsersTest extends AppTestSupport {
	private final SinaResponseParser sina = new SinaResponseParser();
	private final QQResponseParser qq = new QQResponseParser();
	private final KupanResponseParser kupan = new KupanResponseParser();

	@Test
	public void sinaListNamesByLastSegmentAndKeepsEntriesBeforeABrokenOne() {
		// Names come from the path's last segment. The entry holding only a path stops the parse,
		// so the entry after it is lost while the three before it stay.
		List list = sina.parseList("{\"contents\":[" + sinaEntry("/docs", true) + "," + sinaEntry("/docs/a.txt", false) + ","
				+ sinaEntry("top", false) + ",{\"path\":\"/b\"}," + sinaEntry("/c", false) + "]}");
		assertEquals("[docs /docs folder 0, a.txt /docs/a.txt file 7, top top file 7]", rows(list));
	}

	@Test
	public void sinaFolderRenameAndDeleteResults() {
		assertEquals("ok", sina.parseCreateFolder("{\"path\":\"/p\"}").getStringExtra("resultCode"));
		Intent exists = sina.parseCreateFolder("{\"error\":\"folder exists\"}");
		// An error answer keeps an empty code and passes the server's error text through as the
		// message; text that is not JSON gets the fixed failure message.
		assertEquals("|folder exists", exists.getStringExtra("resultCode") + "|" + exists.getStringExtra("resultMsg"));
		assertEquals("创建失败", sina.parseCreateFolder("<html>").getStringExtra("resultMsg"));
		assertEquals("ok", sina.parseRename("{\"path\":\"/n.txt\"}").getStringExtra("resultCode"));
		assertEquals("重命名失败", sina.parseRename("{\"error\":\"cannot move\"}").getStringExtra("resultMsg"));
		assertEquals("ok", sina.parseDelete("{\"result\":true}").getStringExtra("resultCode"));
		assertEquals("", sina.parseDelete("{\"result\":false}").getStringExtra("resultCode"));
	}

	@Test
	public void sinaUploadUrlIsTheQuotedTextAndDownloadSendsTheLoginCookie() {
		WeiboDisk.uploadUrl = "";
		// The upload URL is the text between the quotes, with escaped slashes undone; a reply with
		// no quote fails and leaves the earlier URL in place.
		assertEquals("ok", sina.parseAck("\"http:\\/\\/h\\/up?t=1\"").getStringExtra("resultCode"));
		assertEquals("http://h/up?t=1", WeiboDisk.uploadUrl);
		assertEquals("", sina.parseAck("no quote").getStringExtra("resultCode"));
		assertEquals("http://h/up?t=1", WeiboDisk.uploadUrl);
		// After a leading newline, JSON with a path succeeds and plain text fails.
		assertEquals("ok", sina.parseUploadToken("\n{\"path\":\"/u.txt\"}").getStringExtra("resultCode"));
		assertEquals("", sina.parseUploadToken("\nerror").getStringExtra("resultCode"));

		PrefsUtil.putPref("SinaApiCookies", "cREMloginname=a");
		Intent link = sina.parseDownloadUrl("{\"url\":\"http://h/f\"}");
		// The download cookie is sinadisk=0 followed by the saved login cookie; an error answer
		// sets no downUrl.
		assertEquals("http://h/f sinadisk=0;cREMloginname=a", link.getStringExtra("downUrl") + " " + link.getStringExtra("cookie"));
		Intent none = sina.parseDownloadUrl("{\"error\":\"no such file\"}");
		assertEquals("", none.getStringExtra("resultCode"));
		assertFalse(none.hasExtra("downUrl"));
	}

	@Test
	public void qqFirstListTakesTheRootKeysFromThePageAndLaterOnesPrefixTheFolderKey() {
		String root = "r0123456789abcdef0123456789abcde", main = "m0123456789abcdef0123456789abcde";
		PrefsUtil.putPref("key_QQApiRootKey", "");
		// A page asking the user to log in again yields no entries and leaves the stored root key
		// empty.
		assertEquals(0, qq.parseList("<html>请重新登录</html>").size());
		assertEquals("", PrefsUtil.getPref("key_QQApiRootKey"));
		List first = qq.parseList("<script>\nvar u = {\"root_key\":\"" + root + "\",\"main_dir_key\":\"" + main
				+ "\"};\nvar g_disk_root_files_rsp_body = (function(){ return " + qqBody("d1", "f-2") + "; })();\n</script>");
		// From the first page the parser saves root_key:main_dir_key and prefixes every entry id
		// with it, as in root:main:d1. Folders get size -1.
		assertEquals(root + ":" + main, PrefsUtil.getPref("key_QQApiRootKey"));
		assertEquals("[docs " + root + ":" + main + ":d1 folder -1, a.txt " + root + ":" + main + ":f-2 file 7]", rows(first));

		// Later JSON answers prefix ids with WeiyunDisk.currentDirKey instead, so R:M:d1 plus d3
		// gives R:M:d1:d3.
		WeiyunDisk.currentDirKey = "R:M:d1";
		List later = qq.parseList("{\"rsp_header\":{\"ret\":0},\"rsp_body\":" + qqBody("d3", "f-4") + "}");
		assertEquals("[docs R:M:d1:d3 folder -1, a.txt R:M:d1:f-4 file 7]", rows(later));
	}

	@Test
	public void qqJsonpFolderAnswerAndPdirMtimeResults() {
		PrefsUtil.putPref("key_QQApiRootKey", "R:M");
		// With currentDirKey 0 the new folder id is built on the saved key R:M; otherwise it
		// extends the current key.
		WeiyunDisk.currentDirKey = "0";
		assertEquals("R:M:d9", qq.parseCreateFolder(jsonp("0", "\"dir_key\":\"d9\",\"dir_mtime\":\"5\"")).getStringExtra("fileId"));
		WeiyunDisk.currentDirKey = "R:M:d1";
		assertEquals("R:M:d1:d9", qq.parseCreateFolder(jsonp("0", "\"dir_key\":\"d9\",\"dir_mtime\":\"5\"")).getStringExtra("fileId"));
		// ret 1051 maps to the already-exists message for create and to failure for rename; delete
		// and rename succeed when ret is 0.
		assertEquals("该文件已经存在", qq.parseCreateFolder(jsonp("1051", "")).getStringExtra("resultMsg"));
		assertEquals("创建失败", qq.parseCreateFolder("<html>").getStringExtra("resultMsg"));
		assertEquals("ok", qq.parseDelete(jsonp("0", "\"pdir_mtime\":\"5\"")).getStringExtra("resultCode"));
		assertEquals("", qq.parseDelete(jsonp("1020", "")).getStringExtra("resultCode"));
		assertEquals("ok", qq.parseRename(jsonp("0", "\"pdir_mtime\":\"5\"")).getStringExtra("resultCode"));
		assertEquals("", qq.parseRename(jsonp("1051", "")).getStringExtra("resultCode"));
	}

	@Test
	public void qqUploadKeysPostEndMarkAndRedirectDownload() {
		// A successful ack stores upload_csum and file_key in the WeiyunDisk static fields, and a
		// nonzero ret fails. The upload result page reports through ftn_post_end, where 0 means
		// success.
		assertEquals("ok", qq.parseAck("{\"rsp_body\":{\"upload_csum\":\"u1\",\"file_key\":\"k1\"}}").getStringExtra("resultCode"));
		assertEquals("u1 k1", WeiyunDisk.lastUploadKey + " " + WeiyunDisk.lastFileKey);
		assertEquals("", qq.parseAck("{\"rsp_header\":{\"ret\":1051}}").getStringExtra("resultCode"));
		assertEquals("ok", qq.parseUploadToken("<script>ftn_post_end(0)</script>").getStringExtra("resultCode"));
		assertEquals("", qq.parseUploadToken("<script>ftn_post_end(1)</script>").getStringExtra("resultCode"));

		PrefsUtil.putPref("QQApiCookies", "ptui_loginuin=a");
		CookieHolder.url = "http://h:80/f";
		CookieHolder.cookie = "x=1";
		// The download URL is the redirect target kept in CookieHolder.url with the :80 port
		// removed. The cookie joins sinadisk=0, the saved login cookie and the current cookie.
		Intent link = qq.parseDownloadUrl("");
		assertEquals("http://h/f sinadisk=0;ptui_loginuin=a;x=1", link.getStringExtra("downUrl") + " " + link.getStringExtra("cookie"));
	}

	@Test
	public void kupanListPutsFoldersFirstWithPathAndGcidIds() {
		String a = "{\"name\":\"a.txt\",\"type\":\"file\",\"gcid\":\"g1\",\"size\":\"7\",\"modifytime\":\"1\"}";
		String sub = "{\"name\":\"sub\",\"type\":\"folder\",\"size\":\"0\",\"modifytime\":\"1\"}";
		List list = kupan.parseList("{\"data\":{\"path\":\"/docs\",\"children\":[" + a + "," + sub + "]}}");
		// Folders come first. An id is the folder path joined with the name, then a colon and the
		// gcid, with 0 for a folder that has none; under / no double slash appears. downOthers
		// carries the plain file name.
		assertEquals("[sub /docs/sub:0 folder 0, a.txt /docs/a.txt:g1 file 7]", rows(list));
		assertEquals("a.txt", ((Intent) list.get(1)).getStringExtra("downOthers"));
		// An empty entry stops the parse: the file collected before it is lost while the folder
		// already placed remains.
		assertEquals("[sub /sub:0 folder 0]", rows(kupan.parseList("{\"data\":{\"path\":\"/\",\"children\":[" + a + "," + sub + ",{}]}}")));
	}

	@Test
	public void kupanOnlyAQuotedOneIsSuccess() {
		Intent made = kupan.parseCreateFolder("{\"succ\":\"1\"}");
		assertEquals("ok :0", made.getStringExtra("resultCode") + " " + made.getStringExtra("gcid"));
		Intent failed = kupan.parseCreateFolder("{\"succ\":\"0\"}");
		assertEquals(" :0", failed.getStringExtra("resultCode") + " " + failed.getStringExtra("gcid"));
		assertFalse(kupan.parseCreateFolder("<html>").hasExtra("gcid"));
		assertEquals("ok", kupan.parseDelete("{\"succ\":\"1\"}").getStringExtra("resultCode"));
		// Only succ given as the string 1 counts as success; the number 1 fails. A created
		// folder's gcid extra is :0 whatever the outcome, and it is absent when the text is not
		// JSON.
		assertEquals("", kupan.parseDelete("{\"succ\":1}").getStringExtra("resultCode"));
		assertEquals("ok", kupan.parseRename("{\"succ\":\"1\"}").getStringExtra("resultCode"));
		assertEquals("", kupan.parseRename("{\"succ\":\"0\"}").getStringExtra("resultCode"));
		assertEquals("ok", kupan.parseUploadToken("\n{\"succ\":\"1\"}").getStringExtra("resultCode"));
		assertEquals("", kupan.parseUploadToken("\n{\"succ\":\"0\"}").getStringExtra("resultCode"));
	}

	@Test
	public void kupanSessionIdsComeFromTheFilePageOrTheirCache() {
		String page = "<script>\nkanbox.uid='7';\nkanbox.sid='s1';\n</script>";
		PrefsUtil.putPref("KupanApiToken", "");
		KanboxDisk.gcid = "g1";
		KanboxDisk.encodedName = "a.txt";
		// With no cached token and a blank page the download link fails, while an ack on a blank
		// page still reports ok and saves nothing.
		Intent none = kupan.parseDownloadUrl("");
		assertEquals("", none.getStringExtra("resultCode"));
		assertFalse(none.hasExtra("downUrl"));
		assertEquals("ok", kupan.parseAck("").getStringExtra("resultCode"));
		assertEquals("", PrefsUtil.getPref("KupanApiToken"));

		// The uid and sid are read from the page script and cached as uid:sid in KupanApiToken,
		// which a later download uses to build its link. A download given the page itself also
		// refills the cache.
		kupan.parseAck(page);
		assertEquals("7:s1", PrefsUtil.getPref("KupanApiToken"));
		assertEquals("http://mercury-dl.kanbox.com/gcid2?gcid=g1&fn=a.txt&userid=7&sessionid=s1", kupan.parseDownloadUrl("").getStringExtra("downUrl"));
		PrefsUtil.putPref("KupanApiToken", "");
		assertEquals("ok", kupan.parseDownloadUrl(page).getStringExtra("resultCode"));
		assertEquals("7:s1", PrefsUtil.getPref("KupanApiToken"));
	}

	private static String sinaEntry(String path, boolean dir) {
		return "{\"path\":\"" + path + "\",\"is_dir\":" + dir + ",\"bytes\":\"" + (dir ? 0 : 7) + "\",\"modified\":\"1\"}";
	}

	private static String qqBody(String dirKey, String fileId) {
		return "{\"dir_list\":[{\"dir_key\":\"" + dirKey + "\",\"dir_name\":\"docs\",\"dir_mtime\":\"1\"}],\"file_list\":[{\"file_id\":\""
				+ fileId + "\",\"file_name\":\"a.txt\",\"file_size\":\"7\",\"file_mtime\":\"1\"}]}";
	}

	private static String jsonp(String ret, String body) {
		return "try{json({\"rsp_header\":{\"ret\":" + ret + "},\"rsp_body\":{" + body + "}})}catch(e){};";
	}

	/** Each entry as "name fileId type size". */
	private static String rows(List list) {
		StringBuilder b = new StringBuilder();
		for (Object o : list) {
			Intent in = (Intent) o;
			b.append(b.length() > 0 ? ", " : "").append(in.getStringExtra("name") + " " + in.getStringExtra("fileId") + " "
					+ in.getStringExtra("type") + " " + in.getStringExtra("size"));
		}
		return "[" + b + "]";
	}
}
