/*
 * Runs LiveWallpaperService's engine through HostedEngine on a 720x1280 bitmap and reads pixels
 * back to see where sprites land. It covers the scene centred in preview, following the home
 * screen's scroll and in landscape, tap-started stars, and the fallback to fewer background frames
 * after an out-of-memory error. It also checks that settings clicked on the Prefs screen reach a
 * running engine. Engines and the screen share the default preferences, so onlyShow must run
 * before an engine starts.
 */
package com.elvodex.livewallpaper.christmas_silent_night;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.WallpaperManager;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.widget.ListAdapter;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Native graphics make Canvas draw real pixels into the bitmap, which every pixel comparison here
 * depends on.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = WallpaperHost.PORTRAIT)
public class LiveWallpaperServiceTest {

	private static SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}

	/** Leaves on only the sprites named, so that every other pixel shows the background. */
	private static void onlyShow(String... enabled) {
		// Snow and all four sprite switches start off, and then only the names passed in are
		// turned back on.
		SharedPreferences.Editor edit = prefs().edit().putString("snow_amount", "0");
		for (String key : new String[] {"enable_sky_shimmer", "enable_moon", "enable_fog", "enable_light_halos"}) {
			edit.putBoolean(key, false);
		}
		for (String key : enabled) {
			edit.putBoolean(key, true);
		}
		// commit writes before it returns, so an engine created afterwards reads these values.
		edit.commit();
	}

	private static HostedEngine homeScreen(boolean preview) throws InterruptedException {
		HostedEngine engine = new HostedEngine(HostedEngine.startService(), preview);
		engine.show(WallpaperHost.PORTRAIT, 720, 1280);
		// Sends the host's offsets for the first of five pages (a step of 0.25) before any frame
		// is drawn.
		engine.onOffsetsChanged(0, 0, 0.25f, 0, 0, 0);
		engine.run(120);
		return engine;
	}

	private static int pixelsOtherThan(Bitmap frame, int color) {
		int count = 0;
		// Samples every fourth pixel in each direction, which is 180 by 320 samples for a 720x1280
		// frame.
		for (int y = 0; y < frame.getHeight(); y += 4) {
			for (int x = 0; x < frame.getWidth(); x += 4) {
				count += frame.getPixel(x, y) != color ? 1 : 0;
			}
		}
		return count;
	}

	@Test
	public void drawsTheSceneCentredInPreviewScrolledOnTheHomeScreenAndInLandscape() throws Exception {
		onlyShow("enable_sky_shimmer", "enable_fog", "enable_light_halos");

		// shimmer spans x 192..1088 of the 1280-wide background, from y 96 to 480; y 700 is sky
		HostedEngine preview = homeScreen(true);
		Bitmap frame = preview.frame();
		// In preview the 720-wide screen is centred on the 1280-wide background, (1280 - 720) / 2
		// = 280, so screen x 100 is background x 380, inside the shimmer.
		assertNotEquals(frame.getPixel(100, 700), frame.getPixel(100, 300));
		assertNotEquals(frame.getPixel(100, 700), frame.getPixel(650, 300));
		// The preview is hidden before the home engine starts.
		preview.onVisibilityChanged(false);

		HostedEngine home = homeScreen(false);
		frame = home.frame();
		// On the first page the offset is 0, so x 100 is background x 100, left of the shimmer.
		assertEquals(frame.getPixel(100, 700), frame.getPixel(100, 300));
		assertNotEquals(frame.getPixel(100, 700), frame.getPixel(650, 300));
		// y 1200 is near the bottom, where the fog or light halos that are left on draw.
		assertNotEquals(frame.getPixel(100, 700), frame.getPixel(100, 1200));

		// On the last page xPixels is 720 - 1280 = -560, so screen x 100 is background x 660,
		// inside the shimmer, and x 650 is 1210, past it.
		home.onOffsetsChanged(1.0f, 0, 0.25f, 0, -560, 0);
		home.run(80);
		frame = home.frame();
		assertNotEquals(frame.getPixel(100, 700), frame.getPixel(100, 300));
		assertEquals(frame.getPixel(100, 700), frame.getPixel(650, 300));

		// landscape shows the lower part of the square background, fog along its bottom
		home.show(WallpaperHost.LANDSCAPE, 1280, 720);
		// The offsets are sent again after the surface change, as the host does on rotation.
		home.onOffsetsChanged(1.0f, 0, 0.25f, 0, 0, 0);
		home.run(80);
		frame = home.frame();
		assertEquals(frame.getPixel(640, 100), frame.getPixel(1270, 100));
		assertNotEquals(frame.getPixel(640, 100), frame.getPixel(1270, 700));
	}

	@Test
	public void fallsBackToFewerBackgroundFramesWhenOutOfMemory() {
		// Throws OutOfMemoryError from the first loadAllBitmaps only, so loadResources must
		// recover and load again.
		ResourceManager rm = new ResourceManager(RuntimeEnvironment.getApplication()) {
			boolean failed;

			@Override
			public void loadAllBitmaps() {
				if (!failed) {
					failed = true;
					throw new OutOfMemoryError();
				}
				super.loadAllBitmaps();
			}
		};
		rm.loadResources();

		assertTrue(rm.bitmapsLoaded);
		// The fallback is kept in preferences, so the next ResourceManager also starts with fewer
		// frames.
		assertTrue(Prefs.shouldUseLessBgFrames());
		// The third background frame is left unloaded while the second stays usable.
		assertNull(rm.backgroundCHBitmaps[2]);
		assertFalse(rm.backgroundCHBitmaps[1].isRecycled());

		ResourceManager next = new ResourceManager(RuntimeEnvironment.getApplication());
		next.loadResources();
		assertTrue(next.usingLessFullBgFrames);
	}

	@Test
	public void tapInTheSkyStartsOneStarAndATapLowStartsNone() throws Exception {
		// With no names passed, only the background is drawn.
		onlyShow();
		HostedEngine home = homeScreen(false);

		home.onCommand(WallpaperManager.COMMAND_TAP, 200, 300, 0, null, false);
		home.run(360);
		// After 360 ms the star shows at the tap point, against the sky at 600,700.
		assertNotEquals(home.frame().getPixel(600, 700), home.frame().getPixel(200, 300));

		// ignored while the first star is still animating
		home.onCommand(WallpaperManager.COMMAND_TAP, 500, 300, 0, null, false);
		home.run(40);
		assertEquals(home.frame().getPixel(600, 700), home.frame().getPixel(500, 300));

		// After 800 ms more the star is gone, and every sample matches the sky.
		home.run(800);
		assertEquals(0, pixelsOtherThan(home.frame(), home.frame().getPixel(600, 700)));

		// below 49 % of the long side is not sky
		home.onCommand(WallpaperManager.COMMAND_TAP, 360, 1000, 0, null, false);
		// y 1000 is 78 % of 1280, against the first tap's 300 at 23 %.
		home.run(360);
		assertEquals(0, pixelsOtherThan(home.frame(), home.frame().getPixel(600, 700)));
	}

	/** Clicks the preference as a user does on the settings screen's list. */
	static void click(Prefs screen, String key) {
		// The preference is found in the adapter by identity, and its position is what
		// performItemClick needs.
		Preference preference = screen.findPreference(key);
		ListView list = screen.getListView();
		ListAdapter adapter = list.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			if (adapter.getItem(i) == preference) {
				list.performItemClick(null, i, adapter.getItemId(i));
			}
		}
		// Idling runs whatever the click posted to the main looper.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void settingsChangedOnTheScreenReachTheRunningWallpaper() throws Exception {
		onlyShow("enable_fog");
		HostedEngine home = homeScreen(false);
		Bitmap frame = home.frame();
		assertNotEquals(frame.getPixel(600, 700), frame.getPixel(600, 1200));

		Prefs screen = Robolectric.buildActivity(Prefs.class).setup().get();
		// Idling lets the screen finish what it posted while starting.
		shadowOf(Looper.getMainLooper()).idle();

		click(screen, "enable_fog");
		home.run(80);
		// Turning fog off on the screen clears the bottom of the running engine's frame within 80
		// ms.
		assertEquals(0, pixelsOtherThan(home.frame(), home.frame().getPixel(600, 700)));

		// the snow amount list offers None .. Blizzard; Blizzard is the last
		click(screen, "snow_amount");
		ListView entries = ShadowAlertDialog.getLatestAlertDialog().getListView();
		// Position 4 is chosen, and the stored "4" shows that the values follow positions.
		entries.performItemClick(null, 4, 4);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("4", prefs().getString("snow_amount", null));
		home.run(400);
		// Snowflakes now appear over the sky.
		assertTrue(pixelsOtherThan(home.frame(), home.frame().getPixel(600, 700)) > 0);
	}
}
