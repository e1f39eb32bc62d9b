/*
 * Extends the horizontal scroll view so that each change of scroll position goes on to at most one
 * listener, after the platform has handled it. Other views can then follow this view's horizontal
 * offset.
 */
package com.cisco.android.reference.helper;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.HorizontalScrollView;

/**
 * A HorizontalScrollView that reports its scrolling, so that the Live TV guide can keep its rows
 * in step.
 */
public class CustomScrollView extends HorizontalScrollView {

	public interface ScrollViewListener {
		void onScrollChanged(CustomScrollView scrollView, int x, int y, int oldx, int oldy);
	}

	/**
	 * Null until set. Only one listener is held, and setting another replaces the first.
	 */
	private ScrollViewListener scrollViewListener;

	public CustomScrollView(Context context) {
		super(context);
	}

	public CustomScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setScrollViewListener(ScrollViewListener scrollViewListener) {
		this.scrollViewListener = scrollViewListener;
	}

	@Override
	protected void onScrollChanged(int x, int y, int oldx, int oldy) {
		super.onScrollChanged(x, y, oldx, oldy);
		// With no listener set, the view scrolls as a plain HorizontalScrollView.
		if (scrollViewListener != null) {
			scrollViewListener.onScrollChanged(this, x, y, oldx, oldy);
		}
	}
}
