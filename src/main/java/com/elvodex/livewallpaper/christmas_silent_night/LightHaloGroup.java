/*
 * Holds four LightHalo sprites and forwards draw, resetPosition and onPreferenceChanged to each in
 * array order. It draws nothing itself and ignores its own animation callbacks. Every halo shares
 * the caller's ResourceManager and Random.
 */
package com.elvodex.livewallpaper.christmas_silent_night;

import android.content.Context;
import android.graphics.Canvas;
import android.view.animation.Animation;

import java.util.Random;

public class LightHaloGroup extends Sprite {
	/**
	 * Array length 4 matches the four-entry tables in LightHalo, because the loop index becomes
	 * each halo's number.
	 */
	LightHalo[] lightHalos = new LightHalo[4];

	public LightHaloGroup(Context context, ResourceManager rm, Random gen) {
		super(context, rm, gen);
		for (int i = 0; i < lightHalos.length; i++) {
			lightHalos[i] = new LightHalo(context, rm, gen, i);
		}
	}

	@Override
	public void draw(Canvas c, float xOffset) {
		for (int i = 0; i < lightHalos.length; i++) {
			lightHalos[i].draw(c, xOffset);
		}
	}

	@Override
	public void resetPosition(float baseLeft, float baseTop) {
		for (int i = 0; i < lightHalos.length; i++) {
			lightHalos[i].resetPosition(baseLeft, baseTop);
		}
	}

	public void onPreferenceChanged(String key) {
		for (int i = 0; i < lightHalos.length; i++) {
			lightHalos[i].onPreferenceChanged(key);
		}
	}

	@Override
	public void onAnimationEnd(Animation animation) {
	}

	@Override
	public void onAnimationRepeat(Animation animation) {
	}

	@Override
	public void onAnimationStart(Animation animation) {
	}
}
