package com.zensarel.Zensarel.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.view.View;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import com.zensarel.Zensarel.ZensarelActivity;
import com.zensarel.Zensarel.R;

/**
 * Static helpers that style views with the day's colors from ZensarelActivity. Most split on API
 * 21, because ripple drawables exist only from that level. Below it, state lists stand in for the
 * ripple.
 */
public class ViewMethods {

	// *** Buttons and Switches *** //

	/**
	 * Gives the view a circular background tinted with today's color.
	 * 
	 * @param view
	 * @param context
	 */
	public static void colorFloatingActionButton(View view, Context context) {

		// SRC_ATOP keeps the drawable's alpha and replaces its color, so the tinted circle keeps
		// its shape.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			Drawable drawable;
			drawable = context.getResources().getDrawable(
					R.drawable.ripple_circle);
			drawable.setColorFilter(ZensarelActivity.TODAYS_COLOR,
					PorterDuff.Mode.SRC_ATOP);
			view.setBackground(drawable);

		} else {
			Drawable drawable;
			drawable = context.getResources().getDrawable(R.drawable.fab_oval);
			drawable.setColorFilter(ZensarelActivity.TODAYS_COLOR,
					PorterDuff.Mode.SRC_ATOP);
			view.setBackground(drawable);
		}

	}
	
	/**
	 * Gives the view a circular background tinted with the given color.
	 * 
	 * @param view
	 * @param context
	 * @param color
	 */
	public static void colorCircleImageFillColor(View view, Context context, int color) {
		Drawable drawable;
		drawable = context.getResources().getDrawable(R.drawable.fab_oval);
		drawable.setColorFilter(color,
				PorterDuff.Mode.SRC_ATOP);
		view.setBackground(drawable);
	}
	
	/**
	 * Gives the view a circular light grey background.
	 * 
	 * @param view
	 * @param context
	 */
	public static void colorCircleImageFillLightGrey(ImageView view, Context context) {
		Drawable drawable;
		drawable = context.getResources().getDrawable(R.drawable.fab_oval);
		drawable.setColorFilter(context.getResources().getColor(R.color.light_grey),
				PorterDuff.Mode.SRC_ATOP);
		view.setBackground(drawable);
	}

	/**
	 * @param view
	 * @param context
	 *            White text over a TODAYS_COLOR background (pressed state: TODAYS_DARKER_COLOR)
	 */
	public static void colorButtonFill(TextView view, Context context) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			Drawable drawable;
			drawable = context.getResources().getDrawable(R.drawable.ripple_rect);
			drawable.setColorFilter(ZensarelActivity.TODAYS_COLOR, PorterDuff.Mode.SRC_ATOP);

			view.setTextColor(Color.WHITE);
			view.setBackground(drawable);

		} else {

			// Without a ripple, pressed and focused show the day's darker color instead.
			GradientDrawable gradientDrawableNormal = new GradientDrawable();
			gradientDrawableNormal.setColor(ZensarelActivity.TODAYS_COLOR);

			GradientDrawable gradientDrawablePressed = new GradientDrawable();
			gradientDrawablePressed.setColor(ZensarelActivity.TODAYS_DARKER_COLOR);

			StateListDrawable states = new StateListDrawable();

			// A state list uses the first set that matches, so the empty catch-all set must stay
			// last. Otherwise it would match every state and hide the pressed look.
			states.addState(new int[] { android.R.attr.state_pressed }, gradientDrawablePressed);
			states.addState(new int[] { android.R.attr.state_focused }, gradientDrawablePressed);
			states.addState(new int[] {}, gradientDrawableNormal);

			view.setTextColor(Color.WHITE);
			view.setBackground(states);

		}
	}

	/**
	 * @param view
	 * @param context
	 *            Text in TODAYS_DARKER_COLOR over a background that is transparent normally and light grey when pressed
	 */
	public static void colorButtonAccent(TextView view, Context context) {
		// Unlike colorButtonFill, this ripple is not tinted. Only the text takes the day's darker
		// color.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			Drawable drawable;
			drawable = context.getResources().getDrawable(R.drawable.ripple_rect);
			view.setTextColor(ZensarelActivity.TODAYS_DARKER_COLOR);
			view.setBackground(drawable);

		} else {

			GradientDrawable gradientDrawableNormal = new GradientDrawable();
			gradientDrawableNormal.setColor(context.getResources().getColor(R.color.transparent));

			GradientDrawable gradientDrawablePressed = new GradientDrawable();
			gradientDrawablePressed.setColor(context.getResources().getColor(R.color.very_light_grey));

			StateListDrawable states = new StateListDrawable();

			// Same order rule: the empty set stays last.
			states.addState(new int[] { android.R.attr.state_pressed }, gradientDrawablePressed);
			states.addState(new int[] { android.R.attr.state_focused }, gradientDrawablePressed);
			states.addState(new int[] {}, gradientDrawableNormal);

			view.setTextColor(ZensarelActivity.TODAYS_DARKER_COLOR);
			view.setBackground(states);

		}
	}
	
	/**
	 * @param view
	 * @param context
	 *            Grey text over a background that is transparent normally and light grey when pressed
	 */
	public static void colorButtonGrey(TextView view, Context context) {
		// Same as colorButtonAccent, but the text is a fixed grey instead of the day's color.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			Drawable drawable;
			drawable = context.getResources().getDrawable(R.drawable.ripple_rect);
			view.setTextColor(context.getResources().getColor(R.color.asbestos));
			view.setBackground(drawable);

		} else {

			GradientDrawable gradientDrawableNormal = new GradientDrawable();
			gradientDrawableNormal.setColor(context.getResources().getColor(R.color.transparent));

			GradientDrawable gradientDrawablePressed = new GradientDrawable();
			gradientDrawablePressed.setColor(context.getResources().getColor(R.color.very_light_grey));

			StateListDrawable states = new StateListDrawable();

			states.addState(new int[] { android.R.attr.state_pressed }, gradientDrawablePressed);
			states.addState(new int[] { android.R.attr.state_focused }, gradientDrawablePressed);
			states.addState(new int[] {}, gradientDrawableNormal);

			view.setTextColor(context.getResources().getColor(R.color.asbestos));
			view.setBackground(states);

		}
	}

	/**
	 * @param view
	 * @param context
	 *            Pressable background: ripple on lollipop and later, otherwise card background with an off-white pressed state
	 */
	public static void rippleButtonAccent(View view, Context context) {
		// Only the background is set and no text color, so this works on any view.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			Drawable drawable;
			drawable  = context.getResources().getDrawable(R.drawable.ripple_rect);
			view.setBackground(drawable);

		} else {

			GradientDrawable gradientDrawableNormal = new GradientDrawable();
			gradientDrawableNormal.setColor(context.getResources().getColor(R.color.card_light_background));

			GradientDrawable gradientDrawablePressed = new GradientDrawable();
			gradientDrawablePressed.setColor(context.getResources().getColor(R.color.off_white));

			StateListDrawable states = new StateListDrawable();

			states.addState(new int[] { android.R.attr.state_pressed }, gradientDrawablePressed);
			states.addState(new int[] { android.R.attr.state_focused }, gradientDrawablePressed);
			states.addState(new int[] {}, gradientDrawableNormal);

			view.setBackground(states);

		}

	}

	/**
	 * @param switchInput
	 * @param context
	 *            For colored switches in pre-lollipop devices: the thumb is drawn in today's color
	 */
	public static void styleSwitchPreLollipop(Switch switchInput, Context context) {
		// On API 21 and later this does nothing, and the switch keeps its themed look.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {

			// off
			int thumb = context.getResources().getColor(R.color.dark_grey);
			int track = context.getResources().getColor(R.color.asbestos);

			// on

			GradientDrawable drawableOn = (GradientDrawable) context.getResources().getDrawable(R.drawable.cornered_border);

			drawableOn.setColor(ZensarelActivity.TODAYS_COLOR);

			// The stroke width is 1 pixel, not 1 dp.
			drawableOn.setStroke(1, ZensarelActivity.TODAYS_DARKER_COLOR);

			// mutate() keeps the off colours from reaching the shared drawable state of the on thumb.
			GradientDrawable drawableOff = (GradientDrawable) context.getResources().getDrawable(R.drawable.cornered_border).mutate();
			drawableOff.setColor(thumb);
			drawableOff.setStroke(1, track);

			StateListDrawable thumbStateList = new StateListDrawable();

			thumbStateList.addState(new int[] { android.R.attr.state_checked }, drawableOn);
			thumbStateList.addState(new int[] { android.R.attr.state_enabled }, drawableOff);
			thumbStateList.addState(new int[] {}, drawableOff);
			switchInput.setThumbDrawable(thumbStateList);

		}

	}

	/**
	 * Returns a copy of the bitmap with its top corners rounded; the bottom part keeps square corners.
	 * 
	 * @param bitmap
	 * @param pixels corner radius
	 * @return the rounded bitmap
	 */
	public static Bitmap getRoundedCornerBitmap(Bitmap bitmap, int pixels) {
		// Get bitmap width and height
		int w = bitmap.getWidth();
		int h = bitmap.getHeight();
		// Output is always ARGB_8888 so the cut corners can be transparent, whatever the input
		// config.
		Bitmap output = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);
		// Anti-aliasing smooths the curved edge. The same paint is reused below with different
		// transfer modes.
		final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		// rect
		final RectF rectF = new RectF(0, 0, w, h);

		// draw rounded
		canvas.drawRoundRect(rectF, pixels, pixels, paint);

		// mask the canvas
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		//draw the image to canvas
		canvas.drawBitmap(bitmap, null, rectF, paint);
		// fill everything below the top radius again so only the top corners stay rounded
		final Rect rectBottom = new Rect(0, pixels, w, h);

		// SRC fills from y = pixels down to h with the paint's opaque default color. This undoes
		// the rounding of the bottom corners. For example, w 200, h 100 and pixels 10 fill
		// (0,10)-(200,100).
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
		canvas.drawRect(rectBottom, paint);

		// SRC_IN draws the bitmap only where the canvas is already opaque. The image therefore
		// covers the filled area again, and only the top corners stay transparent.
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(bitmap, null, rectF, paint);

		// return final image
		return output;
	}

}
