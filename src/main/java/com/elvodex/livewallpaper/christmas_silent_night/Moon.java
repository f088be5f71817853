/*
 * Draws a moon that moves along a sine arc over the background, entering low on the left, peaking
 * at the centre and leaving on the right before it starts again. Each draw advances the angle and
 * works out the position from it. In lite mode the moon is half transparent, always uses one image
 * and opens the upsell screen when tapped. Otherwise it moves to the next image after each pass.
 */
package com.elvodex.livewallpaper.christmas_silent_night;

import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.animation.Animation;

import com.elvodex.livewallpaper.tools.Utils;

import java.util.Random;

public class Moon extends Sprite {
	public static final int ANIMATION_FPS = 125;
	private static final int LITE_MOON_ALPHA = 127;
	public static final float START_ANGLE = -20;
	public static final float SPEED = 0.01f;
	public static final float END_ANGLE = 200.0f;
	public static final float MAX_Y_OFFSET = 0.70f;
	public static final float MIN_Y_OFFSET = 0.50f;
	public static final float Y_OFFSET_RANGE = MAX_Y_OFFSET - MIN_Y_OFFSET;

	private float movementAngle;
	private float x, y;
	private boolean isLite;
	private float xPress, yPress;
	private Paint mPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
	/**
	 * imageIndex selects from this table, so the bitmaps cycle 0, 1, 2, 1 and then repeat.
	 */
	private static final int[] NEXT_MOON_INDEX_ORDER = new int[] { 0, 1, 2, 1 };
	private int imageIndex;
	public static final boolean LOG_MOON_MOVEMENT = false;
	private float movementFactor;

	public Moon(Context context, ResourceManager rm, Random gen) {
		super(context, rm, gen);
		this.width = rm.moonBitmaps[0].getWidth();
		this.height = rm.moonBitmaps[0].getHeight();
		this.animationFps = ANIMATION_FPS;
		this.animated = false;
		this.isLite = Prefs.isLite();
		handleMoonAlpha();
		randomizeMoonImage();

		// A random start angle lets the first pass begin partway along the arc.
		movementAngle = Utils.getRandomFloat(gen, START_ANGLE, END_ANGLE);
		reset();
	}

	@Override
	public void draw(Canvas c, float xOffset) {
		if (active) {
			update(xOffset);
			// x is in background space, so the scroll offset moves it onto the screen, and y is
			// shifted by the background's top.
			c.drawBitmap(rm.moonBitmaps[NEXT_MOON_INDEX_ORDER[imageIndex]], x + xOffset, y + top, mPaint);
		}
	}

	@Override
	public void update(float xOffset) {
		super.update(xOffset);
		updateMovementAngle();
	}

	/**
	 * On touch display the upsell activity, but only for the lite version when the moon itself is touched
	 */
	public boolean onTouch(int x, int y) {
		boolean used = false;
		// returns true if the user clicks inside the moon bounds
		xPress = x;
		yPress = y;
		// Taps do nothing unless the moon is active and lite; only then does the caller treat the
		// tap as used.
		if (active && isLite) {
			if (isWithinBounds(xPress, yPress)) {
				showUpsellActivity();
				used = true;
			}

		}
		return used;
	}

	@Override
	public boolean isWithinBounds(float x, float y) {
		// The comparisons are strict, so a tap exactly on an edge does not count.
		return x > this.x + left && x < this.x + left + width && y > this.y + top && y < this.y + top + height;
	}

	private void showUpsellActivity() {
		Intent intent = new Intent(context, UpsellActivity.class);
		intent.putExtra(Prefs.UPSELL_SCREEN_TYPE_EXTRA, Prefs.UPSELL_SCREEN_TYPE_WEATHER_PACK);
		// The context comes from outside an Activity, and starting an activity from such a context
		// requires FLAG_ACTIVITY_NEW_TASK.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	private void reset() {
		// Places the moon far off-canvas until the next update computes a real position.
		x = -10000;
		y = -10000;
	}

	private void randomizeMoonImage() {
		if (isLite) {
			imageIndex = 1;
		} else {
			imageIndex = gen.nextInt(NEXT_MOON_INDEX_ORDER.length);
		}
	}

	private void handleMoonAlpha() {
		if (isLite) {
			mPaint.setAlpha(LITE_MOON_ALPHA);
		} else {
			mPaint.setAlpha(255);
		}
	}

	/**
	 * Takes {@link #movementAngle} along the {@link #SPEED}, to calculate the {@link #x} and {@link #y} coordinates
	 */
	private void updateMovementAngle() {
		// adjust offset based on draw speed
		movementAngle += SPEED * this.drawDelay;
		// The angle advances by SPEED times drawDelay each update; a drawDelay of 40 adds 0.4
		// degrees.
		movementFactor = (float) Math.sin(Math.toRadians(movementAngle));
		if (movementAngle < 90) {
			x = rm.backgroundCHBitmaps[0].getWidth() * (movementFactor / 2);
			x -= width / 2f;
			// With Y_OFFSET_RANGE 0.2, at 30 degrees (sin 0.5) x is a quarter of the background
			// width minus half the moon, and y is 0.4 of the background height minus the moon
			// height.
			y = (((-movementFactor * Y_OFFSET_RANGE) + (MIN_Y_OFFSET)) * rm.backgroundCHBitmaps[0].getHeight()) - height;
		} else if (movementAngle >= 90 && movementAngle < END_ANGLE) {
			// At 90 degrees (sin 1) x is centred on the background, and y reaches its highest
			// point, 0.3 of the height. At 180 degrees (sin 0) x is the right edge minus half the
			// moon.
			x = rm.backgroundCHBitmaps[0].getWidth() * ((1 - movementFactor) / 2) + rm.backgroundCHBitmaps[0].getWidth()
					/ 2f;
			x -= width / 2f;
			y = (((-movementFactor * Y_OFFSET_RANGE) + (MIN_Y_OFFSET)) * rm.backgroundCHBitmaps[0].getHeight()) - height;
		} else if (movementAngle >= END_ANGLE) {
			// At END_ANGLE the pass ends and the moon goes off-canvas for that frame. The next
			// update starts again from START_ANGLE.
			movementAngle = START_ANGLE;
			reset();
			// change moon bitmap
			if (!isLite) {
				incrementMoonImage();
			}
		}
	}

	private void incrementMoonImage() {
		imageIndex++;
		if (imageIndex >= NEXT_MOON_INDEX_ORDER.length) {
			imageIndex = 0;
		}
	}

	@Override
	public void resetPosition(float baseLeft, float baseTop) {
		left = baseLeft;
		top = baseTop;
	}

	public void onPreferenceChanged(String key) {
		// The key is ignored: every change re-reads both flags and the alpha, but imageIndex keeps
		// its value until the next pass.
		this.active = Prefs.getMoonEnabled();
		this.isLite = Prefs.isLite();
		handleMoonAlpha();
	}

	@Override
	public void onAnimationRepeat(Animation animation) {
	}

	@Override
	public void onAnimationStart(Animation animation) {
	}

	@Override
	public void onAnimationEnd(Animation animation) {
		index = 0;
	}
}
