/*
 * Button that switches to bold, all-caps text only below API 21; on API 21 and later it keeps
 * whatever the theme sets.
 */
package com.zensarel.Zensarel.utils;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.Button;

public class RobotoBoldButton extends Button {

	public RobotoBoldButton(Context context) {
		super(context);
		// Each constructor repeats this branch, so a style change must be made in all three.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
			setTypeface(getTypeface(), Typeface.BOLD);
			setAllCaps(true);
		}
	}

	public RobotoBoldButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
			setTypeface(getTypeface(), Typeface.BOLD);
			setAllCaps(true);
		}
	}

	public RobotoBoldButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
			setTypeface(getTypeface(), Typeface.BOLD);
			setAllCaps(true);

		}
	}

}
