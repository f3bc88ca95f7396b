/*
 * Paints a drawable over the strips of this LinearLayout covered by system-window insets.
 * fitSystemWindows records and consumes the insets, and each later draw paints the drawable, read
 * from a layout attribute, into the top, bottom, left and right strips after the children. Drawing
 * stays off until insets have arrived and a drawable exists.
 */
package com.ixnetra.oraisomulih;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class ScrimInsetsLinearLayout extends LinearLayout {
	private Drawable scrimDrawable;
	/**
	 * Reused for all four strips, so draw allocates no Rect per frame.
	 */
	private Rect scrimBounds = new Rect();
	private InsetsCallback insetsCallback;
	/**
	 * Null until fitSystemWindows runs, and until then draw paints no scrim.
	 */
	private Rect insets;
	public ScrimInsetsLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		initAttributes(context, attrs, 0);
	}
	public ScrimInsetsLinearLayout(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		initAttributes(context, attrs, defStyleAttr);
	}
	private void initAttributes(Context context, AttributeSet attrs, int defStyleAttr) {
		TypedArray attributes = context.obtainStyledAttributes(
			attrs, R.styleable.ScrimInsetsFrameLayout, defStyleAttr, 0);
		if (attributes == null) return;
		scrimDrawable = attributes.getDrawable(R.styleable.ScrimInsetsFrameLayout_scrimDrawable);
		attributes.recycle();
		// The view starts as not drawing itself; fitSystemWindows turns drawing on only when a
		// drawable exists.
		setWillNotDraw(true);
	}
	@Override
	public void draw(Canvas canvas) {
		super.draw(canvas);
		int width = getWidth();
		int height = getHeight();
		if ((insets != null) && (scrimDrawable != null)) {
			int savedCount = canvas.save();
			// Shifts by the scroll offset so the strips stay at the visible edges instead of
			// moving with content.
			canvas.translate(getScrollX(), getScrollY());
			// Paint the scrim over the top, bottom, left and right inset areas
			scrimBounds.set(0, 0, width, insets.top);
			scrimDrawable.setBounds(scrimBounds);
			scrimDrawable.draw(canvas);
			scrimBounds.set(0, height - insets.bottom, width, height);
			scrimDrawable.setBounds(scrimBounds);
			scrimDrawable.draw(canvas);
			// Side strips run between the top and bottom strips so corners are painted once;
			// height 800 with top 24 and bottom 48 gives y 24 to 752.
			scrimBounds.set(0, insets.top, insets.left, height - insets.bottom);
			scrimDrawable.setBounds(scrimBounds);
			scrimDrawable.draw(canvas);
			scrimBounds.set(width - insets.right, insets.top, width, height - insets.bottom);
			scrimDrawable.setBounds(scrimBounds);
			scrimDrawable.draw(canvas);
			canvas.restoreToCount(savedCount);
		}
	}
	@Override
	protected boolean fitSystemWindows(Rect rect) {
		// Copied so that later changes to the passed Rect do not alter the stored insets.
		insets = new Rect(rect);
		setWillNotDraw(scrimDrawable == null);
		ViewCompat.postInvalidateOnAnimation(this);
		return true;
	}
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		if (scrimDrawable != null) {
			// Lets the drawable ask this view to redraw; cleared on detach so no reference to a
			// detached view remains.
			scrimDrawable.setCallback(this);
		}
	}
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		if (scrimDrawable != null) {
			scrimDrawable.setCallback(null);
		}
	}
	public void setOnInsetsCallback(InsetsCallback callback) {
		insetsCallback = callback;
	}
	public static interface InsetsCallback {
	}
}
