/*
 * Text view made bold after the superclass constructor runs, with its letter case left as given.
 */
package com.zensarel.Zensarel.utils;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

public class RobotoBoldTextView extends TextView {

	public RobotoBoldTextView(Context context) {
		super(context);
		// Reusing getTypeface() keeps the family set by XML or the theme and changes only the
		// style.
		setTypeface(getTypeface(), Typeface.BOLD);
	}

	public RobotoBoldTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setTypeface(getTypeface(), Typeface.BOLD);
	}

	public RobotoBoldTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setTypeface(getTypeface(), Typeface.BOLD);
	}

}
