/*
 * Draws the animated backdrop by choosing, on each draw, a bitmap from rm.backgroundCHBitmaps
 * through a frame-order sequence. The constructor picks a ten-step back-and-forth order over
 * bitmaps 0–4 or, when the resource manager reports fewer frames, the order 0,1. It sets numFrames
 * to the sequence length and takes its size from the first bitmap.
 */
package com.elvodex.livewallpaper.christmas_silent_night;

import android.content.Context;
import android.graphics.Canvas;
import android.view.animation.Animation;

import java.util.Random;

public class Background extends Sprite {
	private static final int[] ALL_FRAMES_ANIMATION_INDEX_ORDER = {0, 1, 2, 3, 4, 3, 2, 1, 0, 1};
	private static final int[] LESS_FRAMES_ANIMATION_INDEX_ORDER = {0, 1};
	private boolean usingLessFullBgFrames = false;
	private int[] currentAnimationIndexArray = null;
	public static final int ANIMATION_FPS = 125;
	
	public Background(Context context, ResourceManager rm, Random gen) {
		super(context, rm, gen);
		
		this.width = rm.backgroundCHBitmaps[0].getWidth();
		this.height = rm.backgroundCHBitmaps[0].getHeight();
		this.animationFps = ANIMATION_FPS;
		this.animated = true;
		
		this.usingLessFullBgFrames = rm.usingLessFullBgFrames;
		if (usingLessFullBgFrames) {
			this.currentAnimationIndexArray = LESS_FRAMES_ANIMATION_INDEX_ORDER;
			this.numFrames = LESS_FRAMES_ANIMATION_INDEX_ORDER.length ;
		} else {
			this.currentAnimationIndexArray = ALL_FRAMES_ANIMATION_INDEX_ORDER;
			this.numFrames = ALL_FRAMES_ANIMATION_INDEX_ORDER.length;
		}
	}

	@Override
	public void draw(Canvas c, float xOffset) {
		update(xOffset);
		// index is a position in the order array, not a bitmap number. With the full order, index
		// 5 selects bitmap 3.
		c.drawBitmap(rm.backgroundCHBitmaps[currentAnimationIndexArray[index]], xOffset, top, null);
	}

	@Override
	public void update(float xOffset) {
		super.update(xOffset);
	}

	@Override
	public void resetPosition(float baseLeft, float baseTop) {
		this.left = baseLeft;
		this.top = baseTop;
	}

	public void onPreferenceChanged(String key) {
		
	}
	
	@Override
	public void onAnimationEnd(Animation animation) {
		// Ending the animation restarts the order at its first entry, bitmap 0.
		index = 0;
	}

	@Override
	public void onAnimationRepeat(Animation animation) {}

	@Override
	public void onAnimationStart(Animation animation) {}

}
