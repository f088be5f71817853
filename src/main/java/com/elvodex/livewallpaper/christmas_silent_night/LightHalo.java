/*
 * Draws one pulsing light halo at one of four fixed spots on the background. The spot is chosen by
 * number, which indexes the offset and scale tables. resetPosition centers the halo at fractions
 * of the first background bitmap's size. Each update advances a fade angle, sets the paint alpha
 * from its sine, and rebuilds a matrix that translates the bitmap and scales it about that center.
 * onPreferenceChanged switches it on or off from Prefs.
 */
package com.elvodex.livewallpaper.christmas_silent_night;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.view.animation.Animation;

import com.elvodex.livewallpaper.tools.Utils;

import java.util.Random;

public class LightHalo extends Sprite {
	private Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
	private static final float MAX_FADE_SPEED = 8.0f;
	private static final float MIN_FADE_SPEED = 1.0f;
	private static final float MAX_ALPHA = 1.0f;
	private static final float MIN_ALPHA = 0.25f;
	private static final float ALPHA_RANGE = (MAX_ALPHA - MIN_ALPHA);
	private static final float[] X_HALO_OFFSETS = { 0.155f, 0.366f, 0.694f,
			0.945f };
	private static final float[] Y_HALO_OFFSETS = { 0.681f, 0.736f, 0.738f,
			0.727f };
	private static final float[] HALO_SCALES = { 1.0f, 0.5f, 0.95f, 0.5f };
	public static final int ANIMATION_FPS = 125;

	// Halo position variables
	private float parentLeft;
	private float parentTop;
	private float centerX;
	private float centerY;
	public int number;
	private Matrix matrix = new Matrix();
	private float fadeSpeed;
	private float fadeMovementAngle;
	private int alpha;

	/**
	 * number must be 0–3, because it indexes the four-entry offset and scale tables.
	 */
	public LightHalo(Context context, ResourceManager rm, Random gen, int number) {
		super(context, rm, gen);
		this.number = number;
		this.width = rm.lightHaloBitmap.getWidth();
		this.height = rm.lightHaloBitmap.getHeight();
		this.animationFps = ANIMATION_FPS;
		this.animated = false;
		// A random starting angle in 0–180 keeps the halos from pulsing in step.
		fadeMovementAngle = gen.nextFloat() * 180.0f;
		fadeSpeed = Utils.getRandomFloat(gen, MIN_FADE_SPEED, MAX_FADE_SPEED);
	}

	@Override
	public void draw(Canvas c, float xOffset) {
		if (active) {
			update(xOffset);
			c.drawBitmap(rm.lightHaloBitmap, matrix, paint);
		}
	}

	@Override
	public void update(float xOffset) {
		super.update(xOffset);
		updateAlpha();
		matrix.setTranslate(left + xOffset, top);
		// Scaling pivots on the halo center in screen coordinates, so the center stays put at
		// scale 0.5.
		matrix.postScale(HALO_SCALES[number], HALO_SCALES[number], centerX
				+ xOffset, centerY + parentTop);
	}

	private void updateAlpha() {
		// The angle stays in 0–180, so the sine stays in 0..1. Alpha therefore runs from 63
		// (0.25*255 truncated) up to 255 at 90°. Each wrap draws a new speed between 1 and 8.
		fadeMovementAngle += fadeSpeed * drawDelay;
		if (fadeMovementAngle >= 180.0f) {
			fadeMovementAngle -= 180.0f;
			fadeSpeed = Utils
					.getRandomFloat(gen, MIN_FADE_SPEED, MAX_FADE_SPEED);
		}
		alpha = (int) (255 * (MIN_ALPHA + (ALPHA_RANGE * Math.sin(Math
				.toRadians(fadeMovementAngle)))));
		paint.setAlpha(alpha);
	}

	@Override
	public void resetPosition(float baseLeft, float baseTop) {
		parentLeft = baseLeft;
		parentTop = baseTop;
		centerX = rm.backgroundCHBitmaps[0].getWidth() * X_HALO_OFFSETS[number];
		centerY = rm.backgroundCHBitmaps[0].getHeight()
				* Y_HALO_OFFSETS[number];
		// left is measured from the background's left edge, with xOffset added in update, while
		// top already includes parentTop.
		left = centerX - (width / 2.0f);
		top = parentTop + centerY - (height / 2.0f);
	}

	public void onPreferenceChanged(String key) {
		this.active = Prefs.getLightHalosEnabled();
	}

	@Override
	public void onAnimationEnd(Animation animation) {
		index = 0;
	}

	@Override
	public void onAnimationRepeat(Animation animation) {
	}

	@Override
	public void onAnimationStart(Animation animation) {
	}

}
