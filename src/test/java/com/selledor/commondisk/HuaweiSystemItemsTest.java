/*
 * Drives the disk's listing through the DiskJobsSupport helpers to check that delete mode refuses
 * the system folder. Tapping it only shows a toast and leaves it unselected, and select-all skips
 * it while still picking ordinary files. The same check is repeated after entering a subfolder and
 * coming back.
 */
package com.selledor.commondisk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.selledor.commondiskpj.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** 华为网盘 marks its "system" folder as a system item: delete mode never selects it. */
@RunWith(RobolectricTestRunner.class)
public class HuaweiSystemItemsTest extends DiskJobsSupport {

	public HuaweiSystemItemsTest() {
		super("华为网盘", "huawei");
	}

	@Test
	public void systemItemIsNeverSelected() throws Exception {
		openRoot();
		tap(R.id.del);
		assertNotSelectable();

		// Leaving delete mode, opening docs and going back reloads the root, so the second check
		// runs on freshly built rows.
		tap(R.id.selCancel);
		tapRow("docs");
		waitFor("the docs listing", () -> names().contains("readme.txt"));
		activity.onBackPressed();
		idle();
		tap(R.id.del);
		assertNotSelectable();
	}

	private void assertNotSelectable() {
		tapRow("system");
		assertEquals("系统文件不能删除", lastToast());
		assertFalse(selected("system"));
		tap(R.id.selAll);
		assertFalse(selected("system"));
		assertTrue(selected("notes.txt"));
	}

	private boolean selected(String name) {
		return ((Intent) list().getAdapter().getItem(row(name))).getBooleanExtra("selState", false);
	}
}
