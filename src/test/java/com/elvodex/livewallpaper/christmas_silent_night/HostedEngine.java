package com.elvodex.livewallpaper.christmas_silent_night;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.os.Looper;
import android.view.Surface;
import android.view.SurfaceHolder;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

/**
 * Does the wallpaper host's part for LiveWallpaperService's engine under Robolectric, whose
 * WallpaperService gives an engine no surface and never attaches it: the surface is a Bitmap, and
 * isPreview answers as the picker (true) or the home screen (false) would.
 */
class HostedEngine extends LiveWallpaperService.LiveWallpaperEngine {
	private final boolean preview;
	private final BitmapHolder holder = new BitmapHolder();

	/** Starts the service, as the host does before it asks for an engine. */
	static LiveWallpaperService startService() {
		return Robolectric.buildService(LiveWallpaperService.class).create().get();
	}

	HostedEngine(LiveWallpaperService service, boolean preview) {
		service.super();
		this.preview = preview;
		onCreate(holder);
	}

	@Override
	public SurfaceHolder getSurfaceHolder() {
		return holder;
	}

	@Override
	public boolean isPreview() {
		return preview;
	}

	/**
	 * Gives the engine a surface of this size, in the screen configuration that qualifiers name,
	 * and makes it visible.
	 */
	void show(String qualifiers, int width, int height) {
		RuntimeEnvironment.setQualifiers(qualifiers);
		holder.frame = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		onSurfaceCreated(holder);
		onSurfaceChanged(holder, PixelFormat.RGBA_8888, width, height);
		onVisibilityChanged(true);
	}

	/**
	 * Lets the engine draw frame after frame for this long. The sprites time their animation with
	 * System.currentTimeMillis, which Robolectric leaves on the wall clock, so the main looper is
	 * idled one frame delay at a time, never ahead of that clock, until this much of it has passed.
	 */
	void run(long millis) throws InterruptedException {
		long start = System.currentTimeMillis();
		for (long done = 0; System.currentTimeMillis() - start < millis; done += LiveWallpaperService.DEFAULT_ANIMATION_FPS) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(LiveWallpaperService.DEFAULT_ANIMATION_FPS));
			long ahead = start + done + LiveWallpaperService.DEFAULT_ANIMATION_FPS - System.currentTimeMillis();
			if (ahead > 0) {
				Thread.sleep(ahead);
			}
		}
	}

	/** The last frame that the engine posted. */
	Bitmap frame() {
		return holder.frame;
	}

	private static class BitmapHolder implements SurfaceHolder {
		Bitmap frame;

		@Override
		public Canvas lockCanvas() {
			Canvas canvas = new Canvas(frame);
			// a canvas from a real surface has no density, so bitmaps are drawn unscaled
			canvas.setDensity(Bitmap.DENSITY_NONE);
			return canvas;
		}

		@Override
		public Canvas lockCanvas(Rect dirty) {
			return lockCanvas();
		}

		@Override
		public void unlockCanvasAndPost(Canvas canvas) {
		}

		@Override
		public Rect getSurfaceFrame() {
			return new Rect(0, 0, frame.getWidth(), frame.getHeight());
		}

		@Override
		public Surface getSurface() {
			return null;
		}

		@Override
		public void addCallback(Callback callback) {
		}

		@Override
		public void removeCallback(Callback callback) {
		}

		@Override
		public boolean isCreating() {
			return false;
		}

		@Override
		public void setType(int type) {
		}

		@Override
		public void setFixedSize(int width, int height) {
		}

		@Override
		public void setSizeFromLayout() {
		}

		@Override
		public void setFormat(int format) {
		}

		@Override
		public void setKeepScreenOn(boolean screenOn) {
		}
	}
}
