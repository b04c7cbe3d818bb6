/*
 * Text view that shows bold, all-caps text on every API level, applied after the superclass
 * constructor has read any XML attributes.
 */
package com.zensarel.Zensarel.utils;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

public class RobotoBoldCapsTextView extends TextView {

	public RobotoBoldCapsTextView(Context context) {
		super(context);
		// Passing the current typeface keeps its family and asks only for the bold style.
		setTypeface(getTypeface(), Typeface.BOLD);
		setAllCaps(true);
	}

	public RobotoBoldCapsTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setTypeface(getTypeface(), Typeface.BOLD);
		setAllCaps(true);
	}

	public RobotoBoldCapsTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setTypeface(getTypeface(), Typeface.BOLD);
		setAllCaps(true);

	}

}
