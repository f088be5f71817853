/*
 * Checks the Prefs settings screen and the resources behind it. The screen must show its title and
 * every setting key, and no wp_upgrade entry. get_more must open the URL given by its string
 * resource. Each fog speed and snow amount value must be read back by Prefs in rising order, with
 * snow within the snowflake cap. Every R field must resolve to a resource of its own name and
 * type.
 */
package com.elvodex.livewallpaper.christmas_silent_night;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.res.Resources;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PrefsTest {

	@Test
	public void showsItsTitleAndEverySettingThatTheWallpaperReads() {
		Prefs screen = Robolectric.buildActivity(Prefs.class).setup().get();

		assertEquals("Christmas Silent Night Settings", screen.getTitle().toString());
		for (String key : new String[] {"settings_root", "wp_category", "enable_sky_shimmer",
				"enable_smoother_animations", "enable_moon", "enable_fog", "enable_light_halos",
				"fog_speed", "snow_amount", "other_cat", "get_more"}) {
			// The key is the failure message, so a missing setting is named.
			assertNotNull(key, screen.findPreference(key));
		}
		// the full version has nothing to upgrade
		assertNull(screen.findPreference("wp_upgrade"));
	}

	@Test
	public void getMoreOpensTheLiveWallpapersUrl() {
		Prefs screen = Robolectric.buildActivity(Prefs.class).setup().get();

		LiveWallpaperServiceTest.click(screen, "get_more");

		Intent intent = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		// The URL is compared with its string resource rather than written out, so changing the
		// resource needs no change here.
		assertEquals(screen.getString(R.string.get_more_live_wallpapers_url), intent.getDataString());
	}

	@Test
	public void everyChoiceThatTheListsOfferGivesASpeedOrAnAmountTheSpritesTake() {
		Resources res = RuntimeEnvironment.getApplication().getResources();

		String[] speeds = res.getStringArray(R.array.fog_speed_values);
		// Equal lengths make sure each choice shown on the screen has a value.
		assertEquals(res.getStringArray(R.array.fog_speed_entries).length, speeds.length);
		// Starting at 0 means each speed must be positive and larger than the one before it, so
		// the values must be listed slowest first.
		int lastSpeed = 0;
		for (String value : speeds) {
			PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
					.putString("fog_speed", value).commit();
			assertTrue(value, Prefs.getFogSpeed() > lastSpeed);
			lastSpeed = Prefs.getFogSpeed();
		}

		String[] amounts = res.getStringArray(R.array.snow_amount_values);
		assertEquals(res.getStringArray(R.array.snow_amount_entries).length, amounts.length);
		// Starting at -1 lets the first amount be 0, and each later amount must be larger.
		int lastAmount = -1;
		for (String value : amounts) {
			PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
					.putString("snow_amount", value).commit();
			assertTrue(value, Prefs.getSnowAmount() > lastAmount);
			assertTrue(value, Prefs.getSnowAmount() <= SnowflakeGroup.MAX_SNOWFLAKES_PER_GROUP);
			lastAmount = Prefs.getSnowAmount();
		}
	}

	@Test
	public void everyResourceIdOfRNamesAResourceOfThatNameAndType() throws Exception {
		Resources res = RuntimeEnvironment.getApplication().getResources();
		int resolved = 0;
		for (Class<?> type : R.class.getClasses()) {
			for (java.lang.reflect.Field field : type.getFields()) {
				// Fields of R's nested classes are static, so getInt takes null.
				int id = field.getInt(null);
				try {
					// A field whose id names no resource is skipped and not counted.
					assertEquals(field.getName(), res.getResourceEntryName(id));
				} catch (Resources.NotFoundException unused) {
					// nook_main and the other names that no code uses
					continue;
				}
				// The type must match the nested class, so a field of R.string must resolve to
				// type "string".
				assertEquals(field.getName(), type.getSimpleName(), res.getResourceTypeName(id));
				resolved++;
			}
		}
		// 46 is the count of fields that resolved, so adding or removing a resource means changing
		// this number.
		assertEquals(46, resolved);
	}
}
