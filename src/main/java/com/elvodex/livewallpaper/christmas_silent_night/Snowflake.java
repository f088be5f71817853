/*
 * One falling snowflake that spins, sways and flips, drawn through a Matrix built each frame.
 * resetPosition must run before drawing, because it sets the fade and respawn lines from the
 * screen height, and until then they are 0. Each update advances rotation, sway, flip and fall by
 * drawDelay and fades the flake near the bottom. It then respawns the flake above the top, unless
 * lite mode leaves it inactive until liteSnowPuff.
 */
package com.elvodex.livewallpaper.christmas_silent_night;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.os.Handler;
import android.view.animation.Animation;

import com.elvodex.livewallpaper.tools.Utils;

import java.util.Random;

public class Snowflake extends Sprite {
    private static final int BASE_SPEED = 10;
    /**
     * Degrees around 0 and 180 where the flip's horizontal scale would be near zero.
     */
    private static final float INVISIBLE_ANGLE_TOLERANCE = 10;
    private static final float SMALLER_FLAKES_START_FADEOUT = 0.85f;
    private static final float SMALLER_FLAKES_END_FADEOUT = 0.95f;
    private static final float SMALLER_FLAKES_FADE_RANGE = SMALLER_FLAKES_END_FADEOUT - SMALLER_FLAKES_START_FADEOUT;
 
    public static final int LAYER_FG = 0;
    public static final int LAYER_MG = 1;
    public static final int LAYER_BG = 2;
    
    /**
     * Absolute y positions in pixels; the respawn line equals the end of the fade, so a flake
     * respawns as its alpha reaches 0.
     */
    int yRespawnLine;
    int ySmallerFlakesStartFadeoutLine;
    int ySmallerFlakesEndFadeoutLine;
    int ySmallerFlakesFadeRange;
    
    Matrix matrix = new Matrix();
    Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
    Handler handler = new Handler();
    
    int snowflakeType = 0;
    int colorPref = 0;
    int alpha;
    int initialAlpha = 255;
    int layer;
    float scale = 1f;
    
    float ySpeed = BASE_SPEED;
    float baseLeft = 0;
    float baseTop = 0;
    float swayAmplitude = 20;
    float flipAmplitude = 1;
    float rotation = 0;
    float rotationAngleSpeed = 0;
    float swayRotation;
    float flipRotation;
    float swayMovementAngle;
    float swayMovementAngleSpeed;
    float flipMovementAngle;
    float flipMovementAngleSpeed;
    
    /**
     * Read by SnowflakeGroup.isAllOfGroupInactive.
     */
    boolean active = false;
    
    public Snowflake(Context context, ResourceManager rm, Random gen) {
        super(context, rm, gen);
        
        width = rm.snowBitmaps[0].getWidth();
        height = rm.snowBitmaps[0].getHeight();
        animated = false;
        active = !Prefs.isLite();
        
        resetAndRandomize();
        // Overrides the -height start from resetAndRandomize, so the first flakes are already
        // spread over the background height rather than all entering from above. At this point
        // scale is still 1 and baseLeft 0.
        top = gen.nextFloat() * rm.backgroundCHBitmaps[0].getHeight();
    }
    
    public void liteSnowPuff() {
        resetAndRandomize();
        active = true;
    }
    
    public void setLayer(int layer) {
        this.layer = layer;
    }
    
    @Override
    public void draw(Canvas canvas, float baseLeft) {
        if (active) {
            update(baseLeft);
        
            // A zero horizontal scale collapses the bitmap, so drawing is skipped.
            if (flipRotation != 0) {
                canvas.drawBitmap(rm.snowBitmaps[snowflakeType], matrix, paint);
            }
        }
    }
    
    @Override
    public void update(float baseLeft) {
        super.update(baseLeft);
        
        updateRotation();
        updateSwayRotation(baseLeft);
        updateFlipRotation(baseLeft);
        updateFalling(baseLeft);
        
        // Order matters: position, size scale about the centre, horizontal flip scale, spin, and
        // last the sway rotation about a pivot 30 flake heights above the centre, which swings the
        // flake along an arc.
        matrix.setTranslate(left + baseLeft, baseTop + top);
        matrix.postScale(scale, scale, getCenterX(), baseTop + getCenterY());
        matrix.postScale(flipRotation, 1, getCenterX(), baseTop + getCenterY());
        matrix.postRotate(rotation, getCenterX(), baseTop + getCenterY());
        matrix.postRotate(swayRotation, getCenterX(), baseTop + getCenterY() - height * 30);
    }
    
    private void updateRotation() {
        rotation += rotationAngleSpeed * drawDelay;
        if (rotation >= 360) {
            rotation -= 360;
        }
    }
    
    private void updateSwayRotation(float baseLeft) {
        swayMovementAngle += swayMovementAngleSpeed * drawDelay;
        if (swayMovementAngle >= 360) {
            swayMovementAngle -= 360;
        }
        // Sway is a sine in degrees, e.g. amplitude 20 at angle 90 tilts the flake 20 degrees.
        swayRotation = (float)(swayAmplitude * Math.sin(Math.toRadians(swayMovementAngle)));
    }
    
    private void updateFlipRotation(float baseLeft) {
        flipMovementAngle += flipMovementAngleSpeed * drawDelay;
        if (flipMovementAngle >= 360) {
            // Wraps to 0 rather than subtracting; checkForInvisibleAngle then moves 0 to 10.
            flipMovementAngle = 0;
        }
        
        flipMovementAngle = checkForInvisibleAngle(flipMovementAngle);
        flipRotation = (float)(flipAmplitude * Math.sin(Math.toRadians(flipMovementAngle)));
    }
    
    /**
     * Example: 5 becomes 15, giving a flip scale of sin 15° ≈ 0.26 times flipAmplitude.
     */
    private float checkForInvisibleAngle(float movementAngle) {
        if (movementAngle > -INVISIBLE_ANGLE_TOLERANCE && movementAngle < INVISIBLE_ANGLE_TOLERANCE) { // near 0 degrees
            movementAngle += INVISIBLE_ANGLE_TOLERANCE; // nudge us so we're not invisible
        }
        else if (movementAngle > 180 - INVISIBLE_ANGLE_TOLERANCE && movementAngle < 180 + INVISIBLE_ANGLE_TOLERANCE) { // near 180 degrees
            movementAngle += INVISIBLE_ANGLE_TOLERANCE; // nudge us so we're not invisible
        }
        
        return movementAngle;
    }
    
    private void updateFalling(float baseLeft) {
        top += ySpeed * drawDelay;
        
        // gradually hide the smaller flakes
        if (top + this.baseTop > ySmallerFlakesStartFadeoutLine) {
            // Example: screen height 1000 puts the lines at 850 and 950 with range 100. At y 900
            // an initialAlpha of 128 drops to 64, and it reaches 0 at 950.
            alpha = (int)(initialAlpha * (1f - ((top + this.baseTop - ySmallerFlakesStartFadeoutLine) / ySmallerFlakesFadeRange)));
            paint.setAlpha(alpha);
        }
        
        if (top + this.baseTop > yRespawnLine) {
            // In lite mode the flake stays off after crossing the line; otherwise it starts over
            // above the top.
            active = !Prefs.isLite(); // die or rebirth
            if (active) {
                resetAndRandomize();
            }
        }
    }
    
    /**
     * Sway amplitude and fall speed use the current scale and ResourceManager.scaleDownTo, so a
     * setScaleRange change reaches them only at the next reset. Example: scaleDownTo 1.5, scale 1
     * and a random 0.4 give ySpeed (10 + 2) * 1.5 = 18.
     */
    private void resetAndRandomize() {
        swayMovementAngle = gen.nextFloat() * 359;
        swayMovementAngleSpeed = 6;
        
        rotation = gen.nextFloat() * 359;
        rotationAngleSpeed = 7;
        
        flipRotation = gen.nextFloat();
        flipMovementAngle = gen.nextFloat() * 359;
        flipMovementAngleSpeed = 10;
        
        // Picks one of the three snow bitmaps.
        snowflakeType = gen.nextInt(3);
        
        initialAlpha = (int)(255 * Utils.getRandomFloat(gen, 0.25f, 0.75f));
        alpha = initialAlpha;
        paint.setAlpha(alpha);
        swayAmplitude = 20 * ResourceManager.scaleDownTo * scale;
        ySpeed = (BASE_SPEED + gen.nextFloat() * 5) * ResourceManager.scaleDownTo * scale;
        left = baseLeft + gen.nextFloat() * rm.backgroundCHBitmaps[0].getWidth();
        // Starts one flake height above the top so it enters from out of view.
        top = -height;
    }
    
    @Override
    public void resetPosition(float baseLeft, float baseTop) {
        this.baseLeft = baseLeft;
        this.baseTop = baseTop;
        
        ySmallerFlakesStartFadeoutLine = (int)(ResourceManager.screenHeight * SMALLER_FLAKES_START_FADEOUT);
        ySmallerFlakesEndFadeoutLine = (int)(ResourceManager.screenHeight * SMALLER_FLAKES_END_FADEOUT);
        ySmallerFlakesFadeRange = ySmallerFlakesEndFadeoutLine - ySmallerFlakesStartFadeoutLine;
        yRespawnLine = (int)(ResourceManager.screenHeight * SMALLER_FLAKES_END_FADEOUT);
    }
    
    /**
     * Uniform pick from from up to to; the matrix uses it on the next update.
     */
    public void setScaleRange(float from, float to) {
        scale = gen.nextFloat() * (to - from) + from;
    }
    
    /**
     * Leaving lite mode reactivates flakes where they are instead of resetting them.
     */
    public void onPreferenceChanged(String prefKey) {
        active = !Prefs.isLite(); // die or rebirth
    }

    public void onAnimationEnd(Animation animation) { }

    public void onAnimationRepeat(Animation animation) { }

    public void onAnimationStart(Animation animation) { }
}
