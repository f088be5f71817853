/*
 * Stores a database, a file and a preference file, then opens ManageSpaceActivity and answers its
 * dialog. OK must delete all three and finish. Cancel or back must finish and leave them in place.
 */
package com.elvodex.livewallpaper.christmas_silent_night;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class ManageSpaceActivityTest {
	private final Context app = RuntimeEnvironment.getApplication();

	private void storeSomething() throws Exception {
		// An empty database is enough for databaseList to list it.
		app.openOrCreateDatabase("kept.db", Context.MODE_PRIVATE, null).close();
		try (FileOutputStream out = app.openFileOutput("kept.txt", Context.MODE_PRIVATE)) {
			out.write(1);
		}
		app.getSharedPreferences("kept", Context.MODE_PRIVATE).edit().putString("key", "value").commit();
	}

	/**
	 * 0 stands for cancelling the dialog, as back does, because AlertDialog's button constants are
	 * all non-zero.
	 */
	private ManageSpaceActivity openAndAnswer(int button) {
		ManageSpaceActivity screen = Robolectric.buildActivity(ManageSpaceActivity.class).setup().get();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		if (button == 0) {
			dialog.cancel();
		} else {
			dialog.getButton(button).performClick();
		}
		// Idling runs the dialog handlers that the click posted.
		shadowOf(Looper.getMainLooper()).idle();
		return screen;
	}

	@Test
	public void okDeletesDatabasesFilesAndPreferencesAndCloses() throws Exception {
		storeSomething();

		assertTrue(openAndAnswer(AlertDialog.BUTTON_POSITIVE).isFinishing());
		assertEquals(0, app.databaseList().length);
		assertEquals(0, app.fileList().length);
		assertTrue(app.getSharedPreferences("kept", Context.MODE_PRIVATE).getAll().isEmpty());
	}

	@Test
	public void cancelOrBackClosesAndDeletesNothing() throws Exception {
		storeSomething();

		assertTrue(openAndAnswer(AlertDialog.BUTTON_NEGATIVE).isFinishing());
		// The second opening also keeps everything, so both answers are checked against the same
		// stored data.
		assertTrue(openAndAnswer(0).isFinishing());
		assertTrue(app.databaseList().length > 0);
		// Only kept.txt was written to the files directory, because preferences live elsewhere.
		assertEquals(1, app.fileList().length);
		assertEquals("value", app.getSharedPreferences("kept", Context.MODE_PRIVATE).getString("key", null));
	}
}
