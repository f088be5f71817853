/*
 * Animated shimmer overlay on the sky that cycles the six shimmer frames from ResourceManager
 * forward and back. Its size comes from the first frame, so the bitmaps must be loaded before
 * construction. draw calls update and then draws the frame that ANIMATION_INDEX_ORDER maps the
 * index to.
 */
package com.elvodex.livewallpaper.christmas_silent_night;

import android.content.Context;
import android.graphics.Canvas;
import android.view.animation.Animation;

import java.util.Random;

public class SkyShimmer extends Sprite {
    
    public static final int ANIMATION_FPS = 125;
    /**
     * Ping-pong order through frames 0 to 5 and back; its 10 entries set numFrames, so index is a
     * position in this table.
     */
    private static final int ANIMATION_INDEX_ORDER[] = {0, 1, 2, 3, 4, 5, 4, 3, 2, 1};
    
    public SkyShimmer(Context context, ResourceManager rm, Random gen) {
        super(context, rm, gen);
        
        width = rm.backgroundShimmerBitmaps[0].getWidth();
        height = rm.backgroundShimmerBitmaps[0].getHeight(); 
        animationFps = ANIMATION_FPS;
        animated = true;
        numFrames = ANIMATION_INDEX_ORDER.length;
    }

    @Override
    public void draw(Canvas canvas, float baseLeft) {
        if (active) {
            update(baseLeft);
            
            canvas.drawBitmap(rm.backgroundShimmerBitmaps[ANIMATION_INDEX_ORDER[index]], left + baseLeft, top, null);
        }
    }
    
    @Override
    public void update(float baseLeft) {
        super.update(baseLeft);
    }
    
    /**
     * Offsets are fractions of the background frame, moved further in when the shimmer was shrunk.
     * Example: a 1000-pixel-wide background puts it 150 pixels in, or 250 when shrunk.
     */
    @Override
    public void resetPosition(float baseLeft, float baseTop) {
        if (rm.usingShrunkenBgShimmer) {
            left = baseLeft + rm.backgroundCHBitmaps[0].getWidth() * 0.25f;
            top = baseTop + rm.backgroundCHBitmaps[0].getHeight() * 0.175f;
        }
        else {
            left = baseLeft + rm.backgroundCHBitmaps[0].getWidth() * 0.15f;
            top = baseTop + rm.backgroundCHBitmaps[0].getHeight() * 0.075f;
        }
    }
    
    /**
     * Ignores the key and rereads the shimmer switch on each change.
     */
    public void onPreferenceChanged(String prefKey) {
        active = Prefs.getSkyShimmerEnabled();
    }

    public void onAnimationEnd(Animation animation) {
        index = 0;
    }

    public void onAnimationRepeat(Animation animation) { }

    public void onAnimationStart(Animation animation) { }
}
