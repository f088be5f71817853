/*
 * Runs an animated night-scene wallpaper. The service builds one random generator, one resource
 * manager and one set of scene sprites, and every engine it creates draws those same objects. Each
 * engine passes preference changes on to the sprites, moves every sprite to the background's
 * corner when the surface changes, and keeps a horizontal scroll offset taken from launcher pages
 * or from preview centring. Drawing is a loop that schedules itself: drawFrame paints one frame
 * and posts mDrawEverything again only while the wallpaper is visible. The visibility, surface and
 * destroy callbacks cancel any pending post.
 */
package com.elvodex.livewallpaper.christmas_silent_night;

import android.app.WallpaperManager;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.service.wallpaper.WallpaperService;
import android.util.Log;
import android.view.SurfaceHolder;

import java.util.Random;

public class LiveWallpaperService extends WallpaperService {

	public static final String TAG = "Christmas Silent Night";

	public static final int DEFAULT_ANIMATION_FPS = 40;
	/**
	 * These are static, so all engines in the process share them; loadPrefs overwrites this flag
	 * from preferences.
	 */
	public static boolean USE_SMOOTHER_ANIMATIONS = false;
	/**
	 * Set on every drawn frame; it becomes true when the gap since the previous frame reaches
	 * TARGET_FPS_PER_FRAME_MS (100 ms).
	 */
	static boolean RUN_SLOW = false;
	static long currentFrameStartTime;
	static long currentFrameEndTime;
	public long deltaTime;
	static final float DRAW_DELAY_SCALE_FACTOR = 100.0f;
	static final int TARGET_FPS_PER_FRAME_MS = 100;
	static final int MAX_TIME_TO_DRAW = 500;

	private final Handler mHandler = new Handler();
	private ResourceManager mResManager;
	private Background mBackground;
	private SkyShimmer mSkyShimmer;
	private Star mStar;
	private Moon mMoon;
	private Fog mFog;
	private LightHaloGroup mLightHalos;
	private Random mGenerator;
	private SnowflakeGroup mSnowBg;
	private SnowflakeGroup mSnowMg;
	private SnowflakeGroup mSnowFg;

	@Override
	public void onCreate() {
		super.onCreate();

		// Seeded from the clock, and the same generator is handed to every sprite.
		mGenerator = new Random(System.currentTimeMillis());
		mResManager = new ResourceManager(getApplicationContext());
		// Resources must be loaded before the sprites are built, because the Moon constructor
		// reads the sizes of rm.moonBitmaps[0].
		mResManager.loadResources();

		mBackground = new Background(getApplicationContext(), mResManager, mGenerator);
		mSkyShimmer = new SkyShimmer(getApplicationContext(), mResManager, mGenerator);
		mStar = new Star(getApplicationContext(), mResManager, mGenerator);
		mMoon = new Moon(getApplicationContext(), mResManager, mGenerator);
		mFog = new Fog(getApplicationContext(), mResManager, mGenerator);
		mLightHalos = new LightHaloGroup(getApplicationContext(), mResManager, mGenerator);

		// background
		mSnowBg = new SnowflakeGroup(getApplicationContext(), mResManager, mGenerator);
		// The three snow groups differ only by scale range and layer; the background layer gets
		// the smallest flakes.
		mSnowBg.setScaleRange(0.25f, 0.45f);
		mSnowBg.setLayer(Snowflake.LAYER_BG);

		// middle
		mSnowMg = new SnowflakeGroup(getApplicationContext(), mResManager, mGenerator);
		mSnowMg.setScaleRange(0.50f, 0.75f);
		mSnowMg.setLayer(Snowflake.LAYER_MG);

		// foreground
		mSnowFg = new SnowflakeGroup(getApplicationContext(), mResManager, mGenerator);
		mSnowFg.setScaleRange(0.85f, 1.0f);
		mSnowFg.setLayer(Snowflake.LAYER_FG);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		mResManager.unloadResources();
	}

	@Override
	public Engine onCreateEngine() {
		return new LiveWallpaperEngine();
	}

	class LiveWallpaperEngine extends Engine implements SharedPreferences.OnSharedPreferenceChangeListener {

		private float mXOffset;
		private boolean mVisible;
		private int fps;
		private long lastFpsLogTime = 0;

		LiveWallpaperEngine() {
			super();

			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
			prefs.registerOnSharedPreferenceChangeListener(this);

			// At construction the key is null, so each sprite loads its settings with no specific
			// key.
			loadPrefs(null);

			Log.i(TAG, "starting live wallpaper");
		}

		public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
			loadPrefs(key);
		}

		public void loadPrefs(String key) {
			USE_SMOOTHER_ANIMATIONS = Prefs.getSmootherAnimationsEnabled();
			mBackground.onPreferenceChanged(key);
			mSkyShimmer.onPreferenceChanged(key);
			mStar.onPreferenceChanged(key);
			mMoon.onPreferenceChanged(key);
			mLightHalos.onPreferenceChanged(key);
			mFog.onPreferenceChanged(key);
			mSnowBg.onPreferenceChanged(key);
			mSnowMg.onPreferenceChanged(key);
			mSnowFg.onPreferenceChanged(key);
		}

		@Override
		public void onCreate(SurfaceHolder surfaceHolder) {
			super.onCreate(surfaceHolder);

			setTouchEventsEnabled(true);
		}

		@Override
		public void onDestroy() {
			super.onDestroy();

			mHandler.removeCallbacks(mDrawEverything);
			PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
					.unregisterOnSharedPreferenceChangeListener(this);
		}

		@Override
		public void onVisibilityChanged(boolean visible) {
			mVisible = visible;

			if (visible) {
				// Any queued frame is cancelled before drawing, because drawFrame posts a new one
				// and would otherwise double the chain.
				mHandler.removeCallbacks(mDrawEverything);
				drawFrame();
			} else {
				// Nothing posts again while hidden, so the animation stops until visible is true
				// again.
				mHandler.removeCallbacks(mDrawEverything);
			}
		}

		@Override
		public void onSurfaceChanged(SurfaceHolder holder, int format, int width, int height) {
			super.onSurfaceChanged(holder, format, width, height);

			mHandler.removeCallbacks(mDrawEverything);

			// Dimensions must be refreshed first, because isPortrait and the positions below read
			// them.
			mResManager.setDimensions();

			if (ResourceManager.isPortrait()) {
				mBackground.resetPosition(0, 0);
			} else {
				// In landscape the background's top moves up by the difference of the two
				// dimensions; for 1920 and 1080 that gives a top of -840.
				mBackground.resetPosition(0, -(ResourceManager.maxDimension - ResourceManager.minDimension));
			}
			// Every other sprite takes the background's corner as its own base, so the layers stay
			// aligned.
			mSkyShimmer.resetPosition(mBackground.left, mBackground.top);
			mStar.resetPosition(mBackground.left, mBackground.top);
			mMoon.resetPosition(mBackground.left, mBackground.top);
			mLightHalos.resetPosition(mBackground.left, mBackground.top);
			mFog.resetPosition(mBackground.left, mBackground.top);
			mSnowBg.resetPosition(mBackground.left, mBackground.top);
			mSnowMg.resetPosition(mBackground.left, mBackground.top);
			mSnowFg.resetPosition(mBackground.left, mBackground.top);

			if (isPreview()) {
				if (ResourceManager.isPortrait()) {
					// Preview in portrait uses half the height-minus-width difference: for
					// 1080x1920 that is -420.
					mXOffset = -(ResourceManager.screenHeight - ResourceManager.screenWidth) * 0.5f;
				} else {
					mXOffset = 0.0f;
				}
			}

			drawFrame();
		}

		@Override
		public void onSurfaceCreated(SurfaceHolder holder) {
			super.onSurfaceCreated(holder);
		}

		@Override
		public void onSurfaceDestroyed(SurfaceHolder holder) {
			super.onSurfaceDestroyed(holder);
			mVisible = false;
			mHandler.removeCallbacks(mDrawEverything);
		}

		@Override
		public void onOffsetsChanged(float xOffset, float yOffset, float xStep, float yStep, int xPixels, int yPixels) {
			// store the left of the visible screen so we don't have to keep
			// re-calculating it
			if (isPreview()) {
				// for previews just centre the wallpaper background at 50%
				xOffset = 0.5f;
			}
			// The wallpaper scrolls across the part of the background wider than the screen. For
			// example, a background 960 px wide on a 480 px screen at xOffset 0.5 gives -240.
			mXOffset = -((mResManager.backgroundCHBitmaps[0].getWidth() - ResourceManager.screenWidth) * xOffset);
		}

		@Override
		public Bundle onCommand(String action, int x, int y, int z, Bundle extras, boolean resultRequested) {
			Bundle b = null;
			if (action.equals(WallpaperManager.COMMAND_TAP)) {

				// Subtracting the negative offset turns a screen x into a background x; a tap at
				// 100 with offset -240 becomes 340.
				if (mMoon.onTouch((int) (x - mXOffset), y)) {
					// touch input was used for interacting with the Moon
					// sprite
					boolean isAllSnowPuffInactive = true;
					// A new puff starts only when all three groups are inactive, so repeated taps
					// do not restart a running puff.
					isAllSnowPuffInactive &= mSnowBg.isAllOfGroupInactive();
					isAllSnowPuffInactive &= mSnowMg.isAllOfGroupInactive();
					isAllSnowPuffInactive &= mSnowFg.isAllOfGroupInactive();
					if (isAllSnowPuffInactive) {
						mSnowBg.liteSnowPuff();
						mSnowMg.liteSnowPuff();
						mSnowFg.liteSnowPuff();
					}
				} else {
					// The star gets raw screen coordinates, with the offset given to it
					// separately.
					mStar.onTouch(x, y);
					mStar.setTouchOffset(mXOffset);
				}
			} else {
				// Other commands go to the base engine and return its bundle; taps return null.
				b = super.onCommand(action, x, y, z, extras, resultRequested);
			}
			return b;
		}

		private void drawFrame() {
			SurfaceHolder holder = getSurfaceHolder();
			Canvas c = null;
			try {
				// this will lock onto a floating canvas and draw directly to
				// it
				c = holder.lockCanvas();
				if (c != null) {

					currentFrameEndTime = System.currentTimeMillis();
					// The gap runs from the previous frame's start to now, so it includes the post
					// delay. Normal frames of about 40 ms stay under 100, while the first frame
					// after a long hidden period sets RUN_SLOW.
					deltaTime = currentFrameEndTime - currentFrameStartTime;
					if (deltaTime < TARGET_FPS_PER_FRAME_MS) {
						RUN_SLOW = false;
					} else {
						RUN_SLOW = true;
					}
					currentFrameStartTime = System.currentTimeMillis();

					// reset the frame counter once per second
					if (currentFrameStartTime - lastFpsLogTime > 1000) {
						lastFpsLogTime = currentFrameStartTime;
						fps = 0;
					}

					c.save();
					c.drawColor(Color.BLACK);
					// Until the bitmaps are loaded, only the black fill is shown.
					if (mResManager.bitmapsLoaded) {
						// Layers are painted back to front. Fog covers the middle snow and the
						// halos, but the foreground snow is drawn over the fog.
						mBackground.draw(c, mXOffset);
						mSkyShimmer.draw(c, mXOffset);
						mStar.draw(c, mXOffset);
						mMoon.draw(c, mXOffset);

						mSnowBg.draw(c, mXOffset);
						mSnowMg.draw(c, mXOffset);
						mLightHalos.draw(c, mXOffset);
						mFog.draw(c, mXOffset);
						mSnowFg.draw(c, mXOffset);
					}
					c.restore();
				}
			} finally {
				// make sure we don't leave a surface in a bad state
				if (c != null) {
					try {
						// This runs in the finally block, so a frame is posted even if a sprite
						// throws; an error while posting is printed and not rethrown.
						holder.unlockCanvasAndPost(c);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}

			// Cancelling first keeps only one pending frame in the queue.
			mHandler.removeCallbacks(mDrawEverything);
			if (mVisible) {
				// DEFAULT_ANIMATION_FPS is passed as a delay in milliseconds, so the normal path
				// waits 40 ms between frames: at most 25 per second.
				if (USE_SMOOTHER_ANIMATIONS) {
					// as fast as possible
					mHandler.post(mDrawEverything);
				} else {
					// normal
					mHandler.postDelayed(mDrawEverything, DEFAULT_ANIMATION_FPS);
				}
			}
			fps++;
		}

		/**
		 * Posted on the handler that was built with the service, so each frame runs on that
		 * handler's thread.
		 */
		private final Runnable mDrawEverything = new Runnable() {
			public void run() {
				drawFrame();
			}
		};

	}
}
