package com.zensarel.Zensarel.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

import com.zensarel.Zensarel.timepicker.ScrollViewListener;

/**
 * Vertical scroll view whose touch scrolling can be switched off while a marker or block is being
 * dragged, and which reports every scroll change to a ScrollViewListener. Programmatic scrollTo
 * still works while touch scrolling is off.
 */
public class LockableScrollView extends ScrollView {

	/**
	 * Read by the listener on each scroll change. A caller sets it false for one scroll, and the
	 * listener sets it back to true.
	 */
	public boolean apply_gaussian = true;

	private boolean scrollable = true;
	private ScrollViewListener scrollViewListener = null;

	public LockableScrollView(Context context) {
		super(context);
	}

	public LockableScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public LockableScrollView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setScrollViewListener(ScrollViewListener scrollViewListener) {
		this.scrollViewListener = scrollViewListener;
	}

	public void setScrollingEnabled(boolean enabled) {
		scrollable = enabled;
	}

	public boolean isScrollable() {
		return scrollable;
	}

	/**
	 * While locked the view takes no touches itself, so drags stay with the child that got them.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		return scrollable && super.onTouchEvent(ev);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		return scrollable && super.onInterceptTouchEvent(ev);
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		if (scrollViewListener != null) {
			scrollViewListener.onScrollChanged(this, l, t, oldl, oldt);
		}
	}

}
