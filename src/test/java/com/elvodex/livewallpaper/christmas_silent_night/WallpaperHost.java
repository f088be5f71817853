package com.elvodex.livewallpaper.christmas_silent_night;

import android.app.WallpaperManager;
import android.graphics.Bitmap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The wallpaper's start (README): does what the system's picker and home screen do with the
 * wallpaper, and saves what it draws under target/ as PNG files.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = WallpaperHost.PORTRAIT)
public class WallpaperHost {
	static final String PORTRAIT = "w360dp-h640dp-port-xhdpi";
	static final String LANDSCAPE = "w640dp-h360dp-land-xhdpi";

	@Test
	public void run() throws IOException, InterruptedException {
		LiveWallpaperService service = HostedEngine.startService();

		// the picker's preview, centred
		HostedEngine preview = new HostedEngine(service, true);
		preview.show(PORTRAIT, 720, 1280);
		preview.run(1000);
		save(preview.frame(), "target/wallpaper-preview.png");
		preview.onVisibilityChanged(false);
		preview.onDestroy();

		// the home screen, scrolled to its last page, with a tap in the sky
		HostedEngine home = new HostedEngine(service, false);
		home.show(PORTRAIT, 720, 1280);
		home.onOffsetsChanged(1.0f, 0, 0.25f, 0, -560, 0);
		home.run(1000);
		home.onCommand(WallpaperManager.COMMAND_TAP, 360, 300, 0, null, false);
		home.run(360);
		save(home.frame(), "target/wallpaper-home-portrait.png");

		// the same home screen turned to landscape, where the host sends the offsets again
		home.show(LANDSCAPE, 1280, 720);
		home.onOffsetsChanged(1.0f, 0, 0.25f, 0, 0, 0);
		home.run(1000);
		save(home.frame(), "target/wallpaper-landscape.png");
		home.onDestroy();
	}

	private static void save(Bitmap frame, String path) throws IOException {
		try (FileOutputStream out = new FileOutputStream(path)) {
			frame.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("wrote " + path);
	}
}
