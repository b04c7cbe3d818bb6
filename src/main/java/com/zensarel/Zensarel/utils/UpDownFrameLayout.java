/*
 * Slides the frame vertically by a fraction of its height. While the width is still zero, the
 * setter stores the fraction and hands the conversion to a one-shot pre-draw listener that calls
 * the setter again.
 */
package com.zensarel.Zensarel.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

public class UpDownFrameLayout extends FrameLayout {
	
	private float yFraction = 0f;
	private ViewTreeObserver.OnPreDrawListener preDrawListener = null;

	public UpDownFrameLayout(Context context) {
		super(context);
	}

	public UpDownFrameLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public UpDownFrameLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setYFraction(float fraction) {
		this.yFraction = fraction;
		if (getWidth() == 0) {
			// not laid out yet: apply the fraction once before the first draw
			if (preDrawListener == null) {
				// Registered at most once, because the field is never cleared; later calls before
				// layout only update yFraction, which the listener reads when it fires.
				preDrawListener =
						new ViewTreeObserver.OnPreDrawListener() {
							@Override public boolean onPreDraw() {
								getViewTreeObserver().removeOnPreDrawListener(preDrawListener);
								setYFraction(yFraction);
								return true;
							}
						};
				getViewTreeObserver().addOnPreDrawListener(preDrawListener);
			}
		} else {
			// Height 400 and fraction 0.5 give 200, moving the frame 200 pixels down.
			float translationY = getHeight() * fraction;
			setTranslationY(translationY);
		}
	}

	public float getYFraction() {
		return this.yFraction;
	}

}
