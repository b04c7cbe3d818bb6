/*
 * Slides the frame sideways by a fraction of its own width. Before layout the width is zero, so
 * the setter stores the fraction and hands the conversion to a one-shot pre-draw listener that
 * calls the setter again.
 */
package com.zensarel.Zensarel.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

public class LeftRightFrameLayout extends FrameLayout {
	
	private float xFraction = 0f;
	private ViewTreeObserver.OnPreDrawListener preDrawListener = null;

	public LeftRightFrameLayout(Context context) {
		super(context);
	}

	public LeftRightFrameLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public LeftRightFrameLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setXFraction(float fraction) {
		this.xFraction = fraction;
		if (getWidth() == 0) {
			// not laid out yet: apply the fraction once before the first draw
			if (preDrawListener == null) {
				// Registered at most once, because the field is never cleared; further calls
				// before layout only update xFraction, which the listener reads when it fires.
				preDrawListener =
						new ViewTreeObserver.OnPreDrawListener() {
							@Override public boolean onPreDraw() {
								getViewTreeObserver().removeOnPreDrawListener(preDrawListener);
								setXFraction(xFraction);
								return true;
							}
						};
				getViewTreeObserver().addOnPreDrawListener(preDrawListener);
			}
		} else {
			// Width 300 and fraction -1 give -300, moving the frame one full width to the left.
			float translationX = getWidth() * fraction;
			setTranslationX(translationX);
		}
	}

	public float getXFraction() {
		return this.xFraction;
	}

}
