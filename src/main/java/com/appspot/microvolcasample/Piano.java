/*
 * Draws a 61-key keyboard and paints held notes red. ShadeNote stores a note's on/off state in
 * shaded and asks for a redraw. onDraw then rebuilds every key from that array, placing each black
 * key by counting the white keys before it.
 */
package com.appspot.microvolcasample;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;
import android.widget.LinearLayout;

/**
 * The 61 keys from C2 (note 36) to C7 (note 96), with the held ones shaded.
 */
public class Piano extends View {
	private static final int LOWEST = 36;
	private static final int HIGHEST = 96;
	/**
	 * Five octaves of seven white keys plus the top C give 5 × 7 + 1 = 36 key widths across the
	 * view.
	 */
	private static final int WHITE_KEYS = 36;
	private static final boolean[] BLACK = {false, true, false, true, false, false, true, false, true, false, true, false};
	/**
	 * One slot per note, 96 − 36 + 1 = 61, indexed by note − LOWEST.
	 */
	private final boolean[] shaded = new boolean[HIGHEST - LOWEST + 1];
	private final Paint paint = new Paint();

	public Piano(Context context) {
		super(context);
		// Takes the height that the banner below leaves.
		setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
	}

	/** Called from the USB reader thread: on shades the key, off restores it. */
	public void ShadeNote(byte note, boolean on) {
		// note is a signed byte, so values of 128 and above arrive negative and are dropped here,
		// along with the notes off the keyboard.
		if (note < LOWEST || note > HIGHEST) {
			return;
		}
		shaded[note - LOWEST] = on;
		postInvalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float width = getWidth() / (float) WHITE_KEYS;
		float height = getHeight();
		// White keys first, then the black keys over them.
		for (int pass = 0; pass < 2; pass++) {
			int whites = 0;
			for (int note = LOWEST; note <= HIGHEST; note++) {
				boolean black = BLACK[note % 12];
				if (black == (pass == 1)) {
					// A black key is two thirds of a white key wide and starts a third before the
					// next white key, so it straddles their edge: with width 20, C#2 (37) sees
					// whites = 1 and spans 13.3 to 26.7.
					float left = black ? whites * width - width / 3 : whites * width;
					float right = left + (black ? width * 2 / 3 : width);
					float bottom = black ? height * 0.6f : height;
					paint.setStyle(Paint.Style.FILL);
					paint.setColor(shaded[note - LOWEST] ? Color.RED : black ? Color.BLACK : Color.WHITE);
					canvas.drawRect(left, 0, right, bottom, paint);
					paint.setStyle(Paint.Style.STROKE);
					paint.setColor(Color.BLACK);
					canvas.drawRect(left, 0, right, bottom, paint);
				}
				if (!black) {
					whites++;
				}
			}
		}
	}
}
