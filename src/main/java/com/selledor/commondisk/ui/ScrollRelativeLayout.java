/*
 * Lets a page be swiped right to close. The view slides with the finger and springs back on
 * release, calling the callback when the swipe passed the finish distance. onInterceptTouchEvent
 * watches the children's gestures and takes over once isRightSwipe holds. onTouchEvent handles the
 * rest, including gestures no child took, and cancels the plain view's press handling when a swipe
 * starts. lockScroll turns all of this off and snaps the view back.
 */
package com.selledor.commondisk.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.RelativeLayout;

/**
 * Page root that follows a swipe to the right and reports it when the finger lifts past a third of
 * the width. Taps and vertical drags are left to the children.
 */
public class ScrollRelativeLayout extends RelativeLayout {
	/**
	 * May be null; then a long swipe only springs back.
	 */
	private ScrollCanFinishCallback callback;
	private boolean lockScroll = false;
	private int touchSlop;
	// Raw (screen) coordinates, which do not change when this view moves with the finger.
	private float downX;
	private float downY;
	/**
	 * True from the move that passes isRightSwipe until the next up or cancel.
	 */
	private boolean dragging = false;

	public ScrollRelativeLayout(Context context) {
		super(context);
		init(context);
	}

	public ScrollRelativeLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public void setOnScrollCanFinishListener(ScrollCanFinishCallback callback) {
		this.callback = callback;
	}

	/**
	 * While locked, swipes are ignored and the view stays in place.
	 */
	public void setLockScroll(boolean lock) {
		this.lockScroll = lock;
		if (lock) {
			dragging = false;
			setTranslationX(0);
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (lockScroll) {
			// While locked, children always get the whole gesture.
			return false;
		}
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			downX = ev.getRawX();
			downY = ev.getRawY();
			dragging = false;
			break;
		case MotionEvent.ACTION_MOVE:
			if (!dragging && isRightSwipe(ev)) {
				dragging = true;
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			dragging = false;
			break;
		}
		// Once true, the rest of the gesture goes to onTouchEvent and the child receives a cancel.
		return dragging;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (lockScroll) {
			return super.onTouchEvent(ev);
		}
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			downX = ev.getRawX();
			downY = ev.getRawY();
			dragging = false;
			super.onTouchEvent(ev);
			// Kept so the rest of the gesture arrives here even when no child took the touch.
			return true;
		case MotionEvent.ACTION_MOVE:
			if (!dragging && isRightSwipe(ev)) {
				dragging = true;
				cancelSuper(ev);
			}
			if (dragging) {
				// Follows the finger but never moves left of its rest position; a finger 40 px
				// left of the down point leaves it at 0.
				setTranslationX(Math.max(0, ev.getRawX() - downX));
				return true;
			}
			break;
		case MotionEvent.ACTION_UP:
			if (dragging) {
				dragging = false;
				float dx = ev.getRawX() - downX;
				// Snaps back before the callback, whether or not the page then closes.
				setTranslationX(0);
				// On a 720 px wide view the swipe must go past 240 px.
				if (dx > getFinishDistance() && callback != null) {
					callback.onScrollCanFinish();
				}
				return true;
			}
			break;
		case MotionEvent.ACTION_CANCEL:
			if (dragging) {
				dragging = false;
				setTranslationX(0);
				return true;
			}
			break;
		}
		// Other events get the plain view's handling, and returning true keeps the gesture here.
		super.onTouchEvent(ev);
		return true;
	}

	/** Clearly horizontal and to the right, past the touch slop. */
	private boolean isRightSwipe(MotionEvent ev) {
		float dx = ev.getRawX() - downX;
		float dy = ev.getRawY() - downY;
		// With a 16 px slop, dx 30 and dy 10 is a right swipe; dx 30 and dy 40 is not.
		return dx > touchSlop && Math.abs(dx) > Math.abs(dy);
	}

	/** A third of the width, or 100dp before the view has been laid out. */
	private float getFinishDistance() {
		if (getWidth() > 0) {
			return getWidth() / 3f;
		}
		// 200 px at density 2.
		return 100 * getResources().getDisplayMetrics().density;
	}

	/** Ends the press/click handling of the plain view once the swipe has taken over. */
	private void cancelSuper(MotionEvent ev) {
		// A copy is turned into the cancel so the original event stays intact for the drag code;
		// the copy is recycled after use.
		MotionEvent cancel = MotionEvent.obtain(ev);
		cancel.setAction(MotionEvent.ACTION_CANCEL);
		super.onTouchEvent(cancel);
		cancel.recycle();
	}
}
