/*
 * Scrolls two half-transparent copies of the fog bitmap sideways along the bottom of the screen.
 * One copy leads and moves xSpeed * drawDelay per update, while the other is kept exactly one
 * width behind it. When the leader passes x = width the roles swap, so the pair covers the strip
 * without a gap. onPreferenceChanged sets speed and visibility, and resetPosition sets the
 * starting offsets and vertical position.
 */
package com.elvodex.livewallpaper.christmas_silent_night;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.animation.Animation;

import java.util.Random;

public class Fog extends Sprite {
	int currentLead;
	private static final int FOG_1 = 0;
	private static final int FOG_2 = 1;
	private static final boolean DEBUG_FOG = false;
	float s1Left;
	float s2Left;
	Paint paint1 = new Paint(Paint.FILTER_BITMAP_FLAG);
	Paint paint2 = new Paint(Paint.FILTER_BITMAP_FLAG);
	private static final int ALPHA = 127;
	float xSpeed;

	public Fog(Context context, ResourceManager rm, Random gen) {
		super(context, rm, gen);
		this.currentLead = FOG_1;
		this.width = rm.fogBitmap.getWidth();
		this.height = rm.fogBitmap.getHeight();
		this.animated = false;
		this.scrollFactor = .1f;
		paint1.setAlpha(ALPHA);
		paint2.setAlpha(ALPHA);
		handleDebug();
	}

	private void handleDebug() {
	}

	@Override
	public void draw(Canvas c, float xOffset) {
		if (active) {
			update(xOffset);
			c.drawBitmap(rm.fogBitmap, s1Left + xOffset, top, paint1);
			c.drawBitmap(rm.fogBitmap, s2Left + xOffset, top, paint2);
		}
	}

	@Override
	public void update(float xOffset) {
		super.update(xOffset);
		if (currentLead == FOG_1) {
			s1Left += xSpeed * drawDelay;
			// Example with width 400: s1Left moves from 398 to 401 with step 3. s2Left goes from
			// -2 to 1, and s1Left becomes 1 - 400 = -399.
			if (s1Left > width) {
				currentLead = FOG_2;
				s2Left += xSpeed * drawDelay;
				s1Left = s2Left - width;
			} else {
				s2Left = s1Left - width;
			}
		} else {
			s2Left += xSpeed * drawDelay;
			if (s2Left > width) {
				currentLead = FOG_1;
				s1Left += xSpeed * drawDelay;
				s2Left = s1Left - width;
			} else {
				s1Left = s2Left - width;
			}
		}
	}

	@Override
	public void resetPosition(float baseLeft, float baseTop) {
		currentLead = FOG_1;
		s1Left = baseLeft;
		s2Left = s1Left - width;
		// Fog is bottom-aligned to the screen, ignoring baseTop.
		top = ResourceManager.screenHeight - height;
	}

	public void onPreferenceChanged(String key) {
		// The preference speed is scaled by ResourceManager.scaleDownTo, the same factor used for
		// resized resources.
		xSpeed = Prefs.getFogSpeed() * ResourceManager.scaleDownTo;
		active = Prefs.getFogEnabled();
	}

	@Override
	public void onAnimationEnd(Animation animation) {
		index = 0;		
	}

	@Override
	public void onAnimationRepeat(Animation animation) {}

	@Override
	public void onAnimationStart(Animation animation) {}
}
