/*
 * Opens UpsellActivity for the weather pack and checks its flow against the billing service, which
 * answers unpaid unless setPaidForTest names the item. After setup the screen shows its background
 * and the restore toast, and an unpaid buy leaves it open. A buy before billing is checked opens
 * the store page instead. A paid buy stores the record, shows a toast, sets insignificant_value
 * and closes the screen.
 */
package com.elvodex.livewallpaper.christmas_silent_night;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.ImageView;

import com.elvodex.billing.InAppBillingService;
import com.elvodex.billing.InAppUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class UpsellActivityTest {

	@After
	public void unpaid() {
		// The paid product id is static, so it is cleared after each test so that a paid run does
		// not carry into the next.
		InAppBillingService.setPaidForTest(null);
	}

	private static ActivityController<UpsellActivity> upsell() {
		// The extra picks the weather pack version of the screen.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), UpsellActivity.class)
				.putExtra(Prefs.UPSELL_SCREEN_TYPE_EXTRA, Prefs.UPSELL_SCREEN_TYPE_WEATHER_PACK);
		return Robolectric.buildActivity(UpsellActivity.class, intent);
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void asksForBillingRestoresAndBuyEndsUnpaid() {
		UpsellActivity screen = upsell().setup().get();
		// Idling delivers the billing answers that the observer posted to its Handler.
		idle();

		assertNotNull(((ImageView) screen.findViewById(R.id.upsell_background)).getDrawable());
		assertEquals("Checking for previously purchased content...", ShadowToast.getTextOfLatestToast());

		screen.findViewById(R.id.button_buy).performClick();
		idle();
		// An unpaid request ends as RESULT_USER_CANCELED, so the screen stays open, starts nothing
		// and stores no upgrade.
		assertFalse(screen.isFinishing());
		assertNull(shadowOf(screen).getNextStartedActivity());
		assertFalse(InAppUtils.verifiedAppUpgrade(screen));
	}

	@Test
	public void buyBeforeBillingSupportIsKnownOpensTheStoreAndCancelCloses() {
		// With create() alone the screen has not checked billing, so buy opens the market page for
		// this package and finishes.
		UpsellActivity screen = upsell().create().get();

		screen.findViewById(R.id.button_buy).performClick();
		Intent store = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals("market://details?id=com.elvodex.livewallpaper.christmas_silent_night", store.getDataString());
		assertTrue(screen.isFinishing());

		screen = upsell().setup().get();
		// Cancel closes the screen without starting anything.
		screen.findViewById(R.id.button_cancel).performClick();
		assertTrue(screen.isFinishing());
		assertNull(shadowOf(screen).getNextStartedActivity());
	}

	@Test
	public void aPaidPurchaseIsStoredToastedReloadsTheWallpaperAndCloses() {
		// A request for app_upgrade now answers PURCHASED and stores the record through
		// ResponseHandler.
		InAppBillingService.setPaidForTest("app_upgrade");
		UpsellActivity screen = upsell().setup().get();
		idle();

		screen.findViewById(R.id.button_buy).performClick();
		idle();
		assertTrue(InAppUtils.verifiedAppUpgrade(screen));
		assertEquals("App has been upgraded with Weather Pack!", ShadowToast.getTextOfLatestToast());
		// The test reads this preference flag as the sign that the wallpaper is told to reload.
		assertTrue(PreferenceManager.getDefaultSharedPreferences(screen).getBoolean("insignificant_value", false));
		assertTrue(screen.isFinishing());
	}
}
