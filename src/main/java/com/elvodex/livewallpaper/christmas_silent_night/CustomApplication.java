/*
 * Holds the Application instance and one shared Random in static fields set in onCreate, so
 * getApplication, getContext and getGenerator return null until onCreate has run. It registers
 * itself as a listener on the default shared preferences and unregisters through unloadApp when
 * onTerminate runs. Its listener callback body is empty.
 */
package com.elvodex.livewallpaper.christmas_silent_night;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.Random;

public class CustomApplication extends Application implements SharedPreferences.OnSharedPreferenceChangeListener {
	private static final String TAG = "CustomApplication";
	private static CustomApplication instance;
	private static Random generator;
	
	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;

		// Create the shared random number generator
		generator = new Random();

		// Listen to changes of the default preferences
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(this);
		prefs.registerOnSharedPreferenceChangeListener(this);
	}

	public static CustomApplication getApplication() {
		return instance;
	}

	public static Random getGenerator() {
		return generator;
	}

	public static Context getContext() {
		return instance;
	}

	/**
	 * Removes the listener registered in onCreate; it is public, so it can also be called outside
	 * onTerminate.
	 */
	public void unloadApp() {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(this);
		prefs.unregisterOnSharedPreferenceChangeListener(this);
	}

	@Override
	public void onTerminate() {
		super.onTerminate();
		unloadApp();
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			String key) {
	}

}
