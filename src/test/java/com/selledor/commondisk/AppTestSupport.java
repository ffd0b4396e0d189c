/*
 * Base for Robolectric tests that start the app and act on it. resetAppState clears static state
 * before each test. launch builds MainActivity and then the AEntryActivity it asked to start, and
 * the helpers find views on the topmost fragment and act on them. Every action ends with idle so
 * posted main-looper work finishes before the test checks the screen; waitFor adds polling for
 * answers that come from background threads.
 */
package com.selledor.commondisk;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.selledor.commondisk.c.cloud.DiskApiHolder;
import com.selledor.commondisk.net.CookieHolder;
import com.selledor.commondisk.response.DiskParserHolder;
import com.selledor.commondisk.ui.PullToRefreshListView;
import com.selledor.commondisk.util.ClickUtils;
import com.selledor.commondisk.util.PrefsManager;
import com.selledor.commondisk.util.PrefsUtil;
import com.selledor.commondisk.util.ToastUtils;
import com.selledor.commondiskpj.R;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.List;

/**
 * Starts the app as the launcher does and drives it as a user would. The app keeps its state in
 * static fields, which live longer than one test's application: they are reset before each test.
 */
public abstract class AppTestSupport {
	protected AEntryActivity activity;

	@Before
	public void resetAppState() throws Exception {
		// Points the app's static instance at this test's application, not one left over from an
		// earlier test.
		ACommonDisk.instance = (ACommonDisk) RuntimeEnvironment.getApplication();
		// Set through reflection, which also reaches fields the test cannot assign directly.
		setStatic(PrefsManager.class, "instance", null);
		setStatic(DiskParserHolder.class, "instance", null);
		DiskApiHolder.instance = null;
		CookieHolder.cookie = "";
		CookieHolder.url = "";
		// Zeroed here, and again before each row or grid tap, so no earlier click time carries
		// into this test.
		ClickUtils.lastClickTime = 0;
		setStatic(ToastUtils.class, "instance", null);
	}

	/**
	 * getDeclaredField sees only fields declared on cls itself, not inherited ones; a wrong name
	 * throws NoSuchFieldException and fails the test.
	 */
	static void setStatic(Class cls, String name, Object value) throws Exception {
		Field f = cls.getDeclaredField(name);
		f.setAccessible(true);
		f.set(null, value);
	}

	/** MainActivity, then the AEntryActivity it starts, with the home page in it. */
	protected AEntryActivity launch() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Robolectric only records the started activity. The recorded intent is replayed into a
		// fresh AEntryActivity so any extras MainActivity put in it arrive.
		Intent next = shadowOf(main).getNextStartedActivity();
		activity = Robolectric.buildActivity(AEntryActivity.class, next).setup().get();
		// Runs main-looper work posted during setup so the home page is in place on return.
		idle();
		return activity;
	}

	/** Launches with the intro dialog already seen. */
	protected AEntryActivity launchSeen() {
		// Stored before launch so the starting activity already sees it.
		PrefsUtil.putPref("First", "has");
		return launch();
	}

	protected void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper until the condition holds: answers come from other threads. */
	protected void waitFor(String what, Condition condition) throws Exception {
		// A twenty-second deadline, checked after each poll. A condition that already holds
		// returns at once, and a timeout reports the last toast to help explain the failure.
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			idle();
			if (condition.holds())
				return;
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out waiting for " + what + "; last toast: " + ShadowToast.getTextOfLatestToast());
			// A short sleep lets background threads make progress between looper runs.
			Thread.sleep(20);
		}
	}

	protected interface Condition {
		boolean holds() throws Exception;
	}

	/** The page on top, found as AEntryActivity finds it: the last fragment not stopped. */
	protected BaseFragment top() {
		// Scanned from the end, so the most recently added fragment that is not stopped wins. Null
		// entries are skipped, and a fragment that is not a BaseFragment throws
		// ClassCastException.
		List<Fragment> fragments = activity.getSupportFragmentManager().getFragments();
		for (int i = fragments.size() - 1; i >= 0; i--)
			if (fragments.get(i) != null && !((BaseFragment) fragments.get(i)).isStopped())
				return (BaseFragment) fragments.get(i);
		return null;
	}

	protected View view(int id) {
		// Throws NullPointerException when no fragment is on top or its view is gone.
		return top().getView().findViewById(id);
	}

	protected void tap(int id) {
		view(id).performClick();
		idle();
	}

	/** The list of a disk page or the download manager's file page. */
	protected ListView list() {
		return ((PullToRefreshListView) view(R.id.pull)).getRefreshableView();
	}

	/**
	 * A linear search by each row Intent's "name" extra; when names repeat, the first match wins.
	 */
	protected int row(String name) {
		for (int i = 0; i < list().getAdapter().getCount(); i++)
			if (name.equals(((Intent) list().getAdapter().getItem(i)).getStringExtra("name")))
				return i;
		throw new AssertionError("no row " + name);
	}

	protected void tapRow(String name) {
		ClickUtils.lastClickTime = 0;
		int i = row(name);
		// Calls the list's item-click handling directly with a null view and the position as id,
		// so no touch or layout is needed.
		list().performItemClick(null, i, i);
		idle();
	}

	static void write(File f, String text) throws Exception {
		Files.write(f.toPath(), text.getBytes("UTF-8"));
	}

	/** A finger drag on a view, from one point to another, in steps. */
	protected static void drag(View v, float x0, float y0, float x1, float y1) {
		// All events share one down time, with moves stamped 16 ms apart and the up at 200 ms.
		// Coordinates move in ten equal steps, e.g. y from 50 to 600 advances 55 px per move.
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y0, 0));
		for (int i = 1; i <= 10; i++)
			v.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 16, MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * i / 10, y0 + (y1 - y0) * i / 10, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, x1, y1, 0));
	}
}
