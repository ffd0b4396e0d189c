/*
 * Launches the activity under Robolectric and checks the home page and how pages are left. launch
 * shows the intro dialog only the first time, while launchSeen starts past it. Back on home needs
 * two presses to finish. Pushed fragments close on back or on a rightward swipe, and neither
 * action closes home.
 */
package com.selledor.commondisk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.widget.GridView;
import android.widget.TextView;

import com.selledor.commondisk.ui.PullToRefreshGridView;
import com.selledor.commondiskpj.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The start on the home page with its intro dialog, and leaving pages by the back key and by a swipe. */
@RunWith(RobolectricTestRunner.class)
public class StartAndNavigationTest extends AppTestSupport {

	@Test
	public void launchShowsNineDisksAndTheIntroOnlyOnce() {
		launch();
		assertTrue(top() instanceof HomeFragment);
		GridView grid = ((PullToRefreshGridView) view(R.id.grid)).getRefreshableView();
		assertEquals(9, grid.getAdapter().getCount());
		assertEquals("金山快盘", ((TextView) grid.getChildAt(0).findViewById(R.id.title)).getText().toString());
		AlertDialog intro = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(intro.isShowing());
		assertEquals("功能简介", shadowOf(intro).getTitle().toString());

		// reset forgets the last dialog, so a null after the second launch shows the intro was not
		// shown again.
		ShadowAlertDialog.reset();
		launch();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void backOnHomeAsksThenFinishes() {
		launchSeen();
		activity.onBackPressed();
		assertEquals("亲,再来一次就退出啦!", ShadowToast.getTextOfLatestToast());
		assertFalse(activity.isFinishing());
		activity.onBackPressed();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void backAndSwipeClosePushedPagesButNotHome() {
		launchSeen();
		HomeFragment home = (HomeFragment) top();
		home.startFragment(DiskListFragment.class, null);
		idle();
		assertTrue(top() instanceof DiskListFragment);
		activity.onBackPressed();
		idle();
		assertTrue(top() instanceof HomeFragment);

		home.startFragment(DiskListFragment.class, null);
		idle();
		int width = top().getView().getWidth();
		// Swipes right across 80% of the page width with a small vertical drift, which pops the
		// pushed page; the same swipe on home must neither pop it nor finish the activity.
		drag(top().getView(), 10, 300, width * 0.8f, 310);
		idle();
		assertTrue(top() instanceof HomeFragment);

		drag(top().getView(), 10, 300, width * 0.8f, 310);
		idle();
		assertTrue(top() instanceof HomeFragment);
		assertFalse(activity.isFinishing());
	}

	/**
	 * Gives the intro check access to the dialog's title through the dialog's Robolectric shadow.
	 */
	private static org.robolectric.shadows.ShadowAlertDialog shadowOf(AlertDialog dialog) {
		return org.robolectric.Shadows.shadowOf(dialog);
	}
}
