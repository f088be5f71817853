/*
 * Abstract base for the wallpaper's sprites, holding position, size, a horizontal scroll offset,
 * frame-animation state and a per-frame time-scaling factor. Each update call first refreshes
 * drawDelay from the frame start time kept in LiveWallpaperService, then stores the offset and, if
 * animated, advances the frame index once per animationFps milliseconds. When the index reaches
 * numFrames, onAnimationEnd is called with null.
 */
package com.elvodex.livewallpaper.christmas_silent_night;

import android.content.Context;

import java.util.Random;

public abstract class Sprite implements ISprite{
	protected Context context;
	protected ResourceManager rm;
	protected Random gen;

	/**
	 * Zero means the sprite has never been drawn, which setDrawDelay treats as a first frame.
	 */
	protected long lastDrawnTime;//time when it was last drawn
	protected long drawDelta;//time interval between this draw and the last draw
	protected long savedTime = 0;
		
	/**
	 * Added to left in getCenterX and isWithinBounds, but never to top.
	 */
	protected float offset = 0;	//will be used to account for difference between left of screen and left of animated cell

	/**
	 * Multiplier for per-frame movement: 1 in fixed mode, elapsed time over
	 * DRAW_DELAY_SCALE_FACTOR in smooth mode, and 0 on a first frame or after an overlong gap.
	 */
	protected float drawDelay = 1;
	protected float scrollFactor = 1;
	
	protected int type;

	protected float left;
	protected float top;
	protected int width;
	protected int height;
	protected boolean visible;
	protected float speed;
	protected int index = 0;
	protected int numFrames;
	/**
	 * An interval in milliseconds between frame steps, not a rate: 40 ms gives 1000 / 40 = 25
	 * steps per second.
	 */
	static final int ANIMATION_FPS = 40;// in milliseconds
	protected int animationFps = ANIMATION_FPS;
	protected boolean animated = true;
	protected boolean active = false;
	protected boolean allowSlowRunning = true; // to allow this sprite 
											   // to run in slow animation mode when needed.
	
	protected static final String TAG = "Sprite";

	public Sprite(Context context,ResourceManager rm,Random gen, float scrollFactor){
		this.context = context;
		this.rm = rm;
		this.gen = gen;
		this.visible = true;
		this.scrollFactor = scrollFactor;
		
	}
	
	public Sprite(Context context,ResourceManager rm,Random gen){
		this.context = context;
		this.rm = rm;
		this.gen = gen;
		this.visible = true;
	}
	
	@Override
	public void update(float offset) {
		
		setDrawDelay();
		
		this.offset = offset;
		if(animated){
			long curTime = System.currentTimeMillis();
			// At most one step per call, however many intervals passed; savedTime starts at 0, so
			// the first animated call steps at once.
			if(curTime - savedTime >= animationFps){
				index++;
				savedTime = curTime;
			}
			// The index is not reset here, so onAnimationEnd runs on every update until a subclass
			// resets it; with numFrames left at 0 it runs from the first call.
			if(index >= numFrames){
				onAnimationEnd(null);
				
			}
		}
	}
	
	public float getCenterX(){
		// Integer division: a width of 5 adds 2.
		return left+offset+width/2;		
	}

	public float getCenterY(){
		return top + (height/2);
	}
	
	public int getType(){
		return type;
	}
	
	public float getLeft(){
		return left;
	}
	public float getTop(){
		return top;
	}
	public int getWidth(){
		return width;
	}
	public int getHeight(){
		return height;
	}
	
	public void setType(int type){
		this.type = type;
	}
	public void setLeft(int left){
		this.left = left;
	}
	public void setTop(int top){
		this.top = top;
	}
	public void setWidth(int width){
		this.width = width;
	}
	public void setHeight(int height){
		this.height = height;
	}
	
	public boolean isWithinBounds(float x, float y){
		// Strict comparisons exclude points exactly on the edges.
		return (x>(left+offset) && x< (left+offset+width) && y>top && y<(top+height));
	}
	
	public void setAnimationFps(int animationFps){
		this.animationFps = animationFps;
	}
	
	public void setDrawDelay(){
		if(LiveWallpaperService.USE_SMOOTHER_ANIMATIONS){
			if(LiveWallpaperService.RUN_SLOW && allowSlowRunning){
				this.drawDelay = 1;
			}
			else{
				// For frames 33 ms apart, drawDelay becomes 33 / DRAW_DELAY_SCALE_FACTOR.
				this.drawDelta = LiveWallpaperService.currentFrameStartTime - this.lastDrawnTime;			
				this.drawDelay = this.drawDelta / LiveWallpaperService.DRAW_DELAY_SCALE_FACTOR;
				
				// A first call would otherwise measure from time zero and give a huge delta.
				if(this.lastDrawnTime == 0){
					this.drawDelay = 0;
				}
				if(this.drawDelta > LiveWallpaperService.MAX_TIME_TO_DRAW){
					this.drawDelay = 0;
				}
			}
		}
		else{
			this.drawDelay = 1;
		}
		
		// Recorded in every branch, so switching modes never measures from a stale time.
		this.lastDrawnTime = LiveWallpaperService.currentFrameStartTime;
	}
	

}
