package com.selledor.commondisk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import com.selledor.commondiskpj.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** 360云盘's login when the stand-in asks for a captcha (user names starting with "captcha"). */
@RunWith(RobolectricTestRunner.class)
public class Yunpan360LoginTest extends DiskJobsSupport {

	public Yunpan360LoginTest() {
		super("360云盘", "360");
	}

	@Test
	public void captchaIsShownThenTheCodeLogsIn() throws Exception {
		openDisk();
		logIn("captcha_bob", "secret");
		waitFor("the captcha picture", () -> view(R.id.verPic).getVisibility() == View.VISIBLE);
		assertEquals("请输入验证码", lastToast());
		assertTrue(top() instanceof LoginFragment);
		assertEquals(View.VISIBLE, view(R.id.verCode).getVisibility());

		((TextView) view(R.id.verCode)).setText("k7x2");
		logIn("captcha_bob", "secret");
		waitFor("the root listing", () -> top() instanceof DiskFileFragment && names().contains("notes.txt"));
	}
}
