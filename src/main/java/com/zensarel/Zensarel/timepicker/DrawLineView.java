/*
 * Draws one straight line in the given color, with a stroke of 3 dp converted to pixels by
 * ZensarelApp.convertToPx. The constructor takes both x values before both y values, and each draw
 * goes from (x0, y0) to (x1, y1).
 */
package com.zensarel.Zensarel.timepicker;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.Log;
import android.view.View;

import com.zensarel.Zensarel.ZensarelApp;

public class DrawLineView extends View{
	private static final String TAG = "DRAW_LINE_VIEW";
	Paint paint = new Paint(); 

	float startY;
	float endY;
	float startX;
	float endX;

	public DrawLineView(Context context, int color, float x0, float x1, float y0, float y1) 
	{
		super(context);
		paint.setColor(color);  
		paint.setStrokeWidth(ZensarelApp.convertToPx(3, context));
		startX = x0;
		endX = x1;
		startY = y0;
		endY = y1;
		Log.d(TAG, "startX: " + startX + " startY: " + startY + " endX: " + endX + " endY: " + endY);
	}

	@Override
	public void onDraw(Canvas canvas) {
		canvas.drawLine(startX, startY, endX, endY, paint);
	}
}
