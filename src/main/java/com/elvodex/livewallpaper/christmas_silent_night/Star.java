package com.elvodex.livewallpaper.christmas_silent_night;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.animation.Animation;

import java.util.Random;

/*************************************************
 Draw, animate and scale Christmas Star.
 *************************************************/
public class Star extends Sprite {

	// Private instance variables
	private Matrix matrix;
	private Paint paint;

	private float parentLeft;
	private float parentTop;
	
	private boolean animating;
	public static final int ANIMATION_FPS = 40;// in milliseconds
	public static final int ANIMATION_LENGTH = 750;
	private int alpha;
	public static final int MAX_ALPHA = 255;
	public static final int MIN_ALPHA = 0;
	private float scale;
	public static final float MAX_SCALE = 1.0f;
	public static final float MIN_SCALE = 0.75f;
	private float rotation;
	public static final int INITIAL_ROTATION = -15;
	public static final int ROTATION_SPAN = 30;
	public static final int FINAL_ROTATION = INITIAL_ROTATION + ROTATION_SPAN;
	private float percentDone;
	private long animationStartTime;
	private float touchOffset;


	public void onPreferenceChanged(String key) {
		
	}
	
	/**
	 * Star Constructor.
	 */
	public Star(Context context, ResourceManager rm, Random gen){
		super(context,rm,gen);	// call super class constructor, passing these arguments
		
		matrix = new Matrix();
		paint = new Paint(Paint.FILTER_BITMAP_FLAG);
		
		this.width = this.rm.starBitmap.getWidth();
		this.height = this.rm.starBitmap.getHeight();
		
		// Sprite.update never steps frames for a star, so index stays put and onAnimationEnd is
		// not triggered from there.
		this.animated = false;
		this.animating = false;
	}
	
	/**
	 * Redraw star based on new position data. 
	 * Does a quick check to see if star is still displaying before drawing to canvas.
	 * @param canvas Canvas on which to draw.
	 */
	public void draw(Canvas canvas, float offset){
		if(animating){
			update(offset - this.touchOffset);
			// update can end the animation, so animating is checked again. Without this check, the
			// final frame would be drawn with the previous matrix.
			if(animating){
				canvas.drawBitmap(rm.starBitmap, matrix, paint);	// draw it at canvas coordinates specified by Matrix
			}
		} 
	}

	/**
	 * Calculates animation position data.
	 */
	public void update(float offset){
		
		// Must run first because it stores offset, which getCenterX reads. This keeps the scale
		// and rotation pivots on the translated position.
		super.update(offset);
		
		// Get elapsed time as percent of total animation length
		percentDone = (LiveWallpaperService.currentFrameStartTime - animationStartTime) / (float) ANIMATION_LENGTH;		
		// Check to see if animation is complete
		if(percentDone>1.0f){
			animating = false;
		} else {
			updateRotation();
			updateScale();
			updateAlpha();
			// Order matters: translate to the screen position, then scale and rotate about the
			// star's centre so it grows and turns in place.
			matrix.setTranslate(left + offset, top);
			matrix.postScale(scale, scale, getCenterX(), getCenterY());			
			matrix.postRotate(rotation, getCenterX(), getCenterY());
		}
	}
	
	@Override
	public void resetPosition(float x, float y){
		parentLeft = x;
		parentTop = y;
	}
	
	public boolean onTouch(int eventX, int eventY){
		return handleTouch(eventX, eventY);
	}
	public boolean onTouch(MotionEvent event){
		return handleTouch((int)event.getX(), (int)event.getY());
	}


	
	/**
	 * Updates rotation angle for animation.
	 */
	private void updateRotation(){
		// The angle is -15 degrees at the start, 0 at the midpoint and +15 at the end.
		rotation = INITIAL_ROTATION + (ROTATION_SPAN * percentDone);
	}
	
	/**
	 * Updates scale for animation
	 */
	private void updateScale(){
		// Scale grows from 0.75 to 0.75 + 0.5 = 1.25 at the midpoint, then shrinks back to 0.75.
		// MAX_SCALE acts as the amount added here.
		if(percentDone<=0.5f){
			scale = MIN_SCALE + (MAX_SCALE * percentDone);
		} else {
			scale = MIN_SCALE + (MAX_SCALE * (1.0f - percentDone));			
		}
	}

	/**
	 * Updates star alpha for animation
	 */
	private void updateAlpha(){
		if(percentDone<=0.5f){
			// Alpha fades in to 255 at the midpoint and out again. At 25% done it is (int)(510 *
			// 0.25) = 127.
			alpha = MIN_ALPHA + (int) (2.0f * (MAX_ALPHA - MIN_ALPHA) * percentDone);
		} else {
			alpha = MIN_ALPHA + (int) (2.0f * (MAX_ALPHA - MIN_ALPHA) * (1.0f - percentDone));
		}			
		paint.setAlpha(alpha);		
	}

	
	/**********************
	 * Sprite_Star Methods*
	 *********************/
	
	/**
	 * Checks to see if tap is in the upper portion of screen -- i.e. in the sky
	 * Also checks to make sure that star isn't already animating.
	 * If all is kosher, places new star and starts animation.
	 * @param eventX
	 * @param eventY
	 */
	private boolean handleTouch(int eventX, int eventY) {
		// Touches during an animation are ignored, so a running star is never moved.
		if(animating==false && isInTheSky(eventX, eventY)==true){
			// Center on touch point
			this.left = eventX - (this.width / 2.0f);
			this.top = eventY - (this.height / 2.0f);
			this.index = 0;	// reset animation
			// Compared in update with LiveWallpaperService.currentFrameStartTime to get
			// percentDone.
			animationStartTime = System.currentTimeMillis();
			animating = true;
			return true;
		}
		return false;
	}

	/**
	 * Utility method used by Star sprite.
	 * Simple checks to see if y position is above 49% of MaxDimension.
	 */
	private boolean isInTheSky(int eventX, int eventY) {
		// Measured from parentTop, which resetPosition sets. Only the top 49% of maxDimension
		// counts as sky.
		return ((eventY - parentTop)<(ResourceManager.maxDimension  
					* 0.49f));
	}
	
	public void setTouchOffset(float offset) {
		this.touchOffset = offset;
		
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
