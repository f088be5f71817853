/*
 * Shown as a confirmation dialog as soon as it opens. On OK it deletes the app's databases,
 * private files and shared preference files, then closes; Cancel or back closes it without
 * deleting anything.
 */
package com.elvodex.livewallpaper.christmas_silent_night;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;

import java.io.File;

public class ManageSpaceActivity extends Activity {
	private final static String LOGTAG = "ManageSpaceActivity";

	private final static int DLG_CLEAR_DATA = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The dialog is created through the activity's managed-dialog callback, onCreateDialog.
		showDialogInner(DLG_CLEAR_DATA);
	}

	private void showDialogInner(int id) {
		showDialog(id);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
			// Only this id builds a dialog; any other id returns null.
			case DLG_CLEAR_DATA:
				// build the Dialog & its click behaviour
				dialog = new AlertDialog.Builder(this).setTitle("Delete")
						.setIcon(android.R.drawable.ic_dialog_alert).setMessage(
								"All of this application's data will be deleted permanently."
										+ "This includes all files, settings, databases and so on.")
						.setPositiveButton("OK", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								// delete app data
								initiateClearUserData();
							}
						}).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								// close activity
								finish();
							}
						}).setOnCancelListener(new DialogInterface.OnCancelListener() {
							public void onCancel(DialogInterface dialog) {
								// close activity
								finish();
							}
						}).create();
				break;
		}
		return dialog;
	}

	/**
	 * Steps run in order: databases, then files, then preferences. An exception skips the
	 * remaining steps, but finish still runs in the finally block.
	 */
	private void initiateClearUserData() {
		try {
			deleteDatabases();
			deleteFiles();
			deletePreferences();
		} catch (Exception e) {
			return;
		} finally {
			finish();
		}
	}

	private void deletePreferences() {
		// Clear all shared preferences
		File mainApplicationPath = getFilesDir();
		File mainApplicationPathParent = mainApplicationPath.getParentFile();

		// The shared_prefs directory sits next to the files directory, under the same parent.
		File sharedPrefDirectory = new File(mainApplicationPathParent.getPath() + "/shared_prefs");

		File[] preferenceFiles = sharedPrefDirectory.listFiles();

		if (preferenceFiles != null && preferenceFiles.length > 0) {
			SharedPreferences tempPrefs;
			SharedPreferences.Editor tempEditor;
			for (File preferenceFile : preferenceFiles) {
				// The file name without ".xml" gives the preference name, so "settings.xml" opens
				// "settings".
				tempPrefs = getSharedPreferences(preferenceFile.getName().replace(".xml", ""),
						Context.MODE_PRIVATE);
				tempEditor = tempPrefs.edit();
				// The set is cleared and committed before its file is deleted, so the instance
				// held in memory for that name is emptied too.
				tempEditor.clear();
				tempEditor.commit();

				preferenceFile.delete();
			}
		}
	}

	private void deleteFiles() {
		// Only names in the private files directory are listed, and each is removed with
		// deleteFile.
		String[] privateFileNames = fileList();
		if (privateFileNames.length > 0) {
			for (String privateFileName : privateFileNames) {
				deleteFile(privateFileName);
			}
		}
	}

	private void deleteDatabases() {
		String[] privateDbNames = databaseList();
		if (privateDbNames.length > 0) {
			for (String privateDbName : privateDbNames) {
				deleteDatabase(privateDbName);
			}
		}
	}
}
