/*
 * A TextView that forwards only gains of view or window focus to TextView and drops every loss, so
 * its focused state never lapses.
 */
package com.ixnetra.oraisomulih;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.TextView;

public class ScrollingTextView extends TextView {
	public ScrollingTextView(Context context) {
		super(context);
	}
	public ScrollingTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	public ScrollingTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	// Always reports focus so the marquee keeps scrolling
	@Override
	public boolean isFocused() {
		return true;
	}
	@Override
	protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
		// A loss is swallowed here, so the superclass never handles the view as having lost focus.
		if (focused) {
			super.onFocusChanged(focused, direction, previouslyFocusedRect);
		}
	}
	@Override
	public void onWindowFocusChanged(boolean focused) {
		// Likewise, only window focus gains reach TextView; a window focus loss is dropped.
		if (focused) {
			super.onWindowFocusChanged(focused);
		}
	}
}
