/*
 * Shows one centred label whose text and height follow a pull gesture: callers pass the current
 * height to pull, releaseToRefresh or refreshing to show it, and call reset to collapse it again.
 * All three go through show, which sets text, height and visibility together. The label setters
 * only store strings, so nothing on screen changes until the next state call.
 */
package com.selledor.commondisk.ui.refresh;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * Header or footer of the pull views (PullToRefreshBase): one centred line of text that shows the pull, release
 * or refreshing label. Hidden (GONE, height 0) while idle.
 */
public class LoadingLayout extends FrameLayout {
	/**
	 * The only child, filling the whole layout so its centred text stays in the middle of whatever
	 * height is set.
	 */
	private TextView label;
	private String pullLabel = "下拉刷新";
	private String releaseLabel = "释放刷新";
	private String refreshingLabel = "正在刷新...";

	public LoadingLayout(Context context) {
		super(context);
		init(context);
	}

	public LoadingLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		label = new TextView(context);
		label.setGravity(Gravity.CENTER);
		label.setText(pullLabel);
		addView(label, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER));
		// Starts hidden so an idle layout takes no room until the first state call.
		setVisibility(GONE);
	}

	public void setPullLabel(String pullLabel) {
		this.pullLabel = pullLabel;
	}

	public void setReleaseLabel(String releaseLabel) {
		this.releaseLabel = releaseLabel;
	}

	public void setRefreshingLabel(String refreshingLabel) {
		this.refreshingLabel = refreshingLabel;
	}

	/** Note the order: release, pull, refreshing. */
	public void setLabels(String releaseLabel, String pullLabel, String refreshingLabel) {
		this.releaseLabel = releaseLabel;
		this.pullLabel = pullLabel;
		this.refreshingLabel = refreshingLabel;
	}

	/** Shown while dragging, before the threshold. */
	public void pull(int height) {
		show(pullLabel, height);
	}

	/** Shown while dragging past the threshold. */
	public void releaseToRefresh(int height) {
		show(releaseLabel, height);
	}

	public void refreshing(int height) {
		show(refreshingLabel, height);
	}

	/** Back to idle: hidden with no height. */
	public void reset() {
		// Puts the pull text back so the hidden label holds the same text it had after init.
		label.setText(pullLabel);
		setHeight(0);
		setVisibility(GONE);
	}

	private void show(String text, int height) {
		label.setText(text);
		setHeight(height);
		setVisibility(VISIBLE);
	}

	/**
	 * The height goes into the layout params the parent gave this view. Before the view is
	 * attached they are null, so a height set that early is dropped. Skipping an unchanged height
	 * avoids a layout request on every move event that does not change it.
	 */
	private void setHeight(int height) {
		ViewGroup.LayoutParams lp = getLayoutParams();
		if (lp != null && lp.height != height) {
			lp.height = height;
			setLayoutParams(lp);
		}
	}
}
