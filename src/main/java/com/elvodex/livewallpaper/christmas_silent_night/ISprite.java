/*
 * Contract for scene elements: draw at a horizontal offset, advance state, place from a base
 * position, and receive animation callbacks.
 */
package com.elvodex.livewallpaper.christmas_silent_night;

import android.graphics.Canvas;
import android.view.animation.Animation;

public interface ISprite extends Animation.AnimationListener {

	public abstract void draw(Canvas c, float xOffset);

	public abstract void update(float xOffset);

	public abstract void resetPosition(float baseLeft, float baseTop);

}
