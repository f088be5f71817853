/*
 * Pool of snowflakes sized for the heaviest snow setting, of which only the first snowAmount are
 * drawn or puffed. snowAmount stays -1, so nothing is drawn until onPreferenceChanged reads it
 * from Prefs. Position, scale and layer settings go to the whole pool, so flakes brought in by a
 * larger amount are already set up.
 */
package com.elvodex.livewallpaper.christmas_silent_night;

import android.content.Context;
import android.graphics.Canvas;
import android.view.animation.Animation;

import java.util.Random;

public class SnowflakeGroup extends Sprite {
    /**
     * Prefs.getSnowAmount may not return more than this, since draw indexes the pool up to that
     * amount.
     */
    public static final int MAX_SNOWFLAKES_PER_GROUP = Prefs.getSnowAmountFromValue(Prefs.SNOW_AMOUNT_BLIZZARD);
    Snowflake snowflakes[] = new Snowflake[MAX_SNOWFLAKES_PER_GROUP];
    private int snowAmount = -1;
    
    public SnowflakeGroup(Context context, ResourceManager rm, Random gen) {
        super(context, rm, gen);
        
        for (int i = 0; i < snowflakes.length; i++) {
            snowflakes[i] = new Snowflake(context, rm, gen);
        }
    }
    
    @Override
    public void draw(Canvas canvas, float baseLeft) {
        for (int i = 0; i < snowAmount; i++) {
            snowflakes[i].draw(canvas, baseLeft);
        }
    }
    
    @Override
    public void resetPosition(float baseLeft, float baseTop) {
        for (int i = 0; i < snowflakes.length; i++) {
            snowflakes[i].resetPosition(baseLeft, baseTop);
        }
    }
    
    /**
     * Every flake re-reads lite mode, including those beyond snowAmount.
     */
    public void onPreferenceChanged(String prefKey) {
        snowAmount = Prefs.getSnowAmount();
        
        for (int i = 0; i < snowflakes.length; i++) {
            snowflakes[i].onPreferenceChanged(prefKey);
        }
    }

    public void onAnimationEnd(Animation animation) { }

    public void onAnimationRepeat(Animation animation) { }

    public void onAnimationStart(Animation animation) { }

    /**
     * Checks every pool entry, including those beyond snowAmount, and returns false at the first
     * active one.
     */
    public boolean isAllOfGroupInactive() {
        boolean inactive = true;
        
        for (int i = 0; i < snowflakes.length; i++) {
            inactive &= !snowflakes[i].active;
            
            if (!inactive) {
                return false;
            }
        }
        
        return true;
    }

    /**
     * Restarts only the drawn flakes from above the top and switches them on even in lite mode.
     */
    public void liteSnowPuff() {
        for (int i = 0; i < snowAmount; i++) {
            snowflakes[i].liteSnowPuff();
        }
    }

    public void setScaleRange(float from, float to) {
        for (int i = 0; i < snowflakes.length; i++) {
            snowflakes[i].setScaleRange(from, to);
        }
    }
    
    public void setLayer(int layer) {
        for (int i = 0; i < snowflakes.length; i++) {
            snowflakes[i].setLayer(layer);
        }
    }
}
