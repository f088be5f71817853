package com.elvodex.billing;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class InAppUtilsTest {
	/**
	 * These are the names under which the second test reads the stored record and its check from
	 * InAppUtils.getInAppPrefs.
	 */
	private static final String KEY = "key_com.elvodex.livewallpaper.christmas_silent_night.app_upgrade";
	private static final String CHECK = "check_com.elvodex.livewallpaper.christmas_silent_night.app_upgrade";

	private final Context context = RuntimeEnvironment.getApplication();

	private void report(Consts.PurchaseState state) {
		// Only the state varies between reports, so the order id, time and payload are fixed.
		ResponseHandler.purchaseResponse(context, state, "app_upgrade", "order.1", 1L, null);
	}

	@Test
	public void purchasedIsAcceptedAndRefundedOrCanceledRemovesIt() {
		assertFalse(InAppUtils.verifiedAppUpgrade(context));

		report(Consts.PurchaseState.PURCHASED);
		assertTrue(InAppUtils.verifiedAppUpgrade(context));
		report(Consts.PurchaseState.REFUNDED);
		assertFalse(InAppUtils.verifiedAppUpgrade(context));

		report(Consts.PurchaseState.PURCHASED);
		assertTrue(InAppUtils.verifiedAppUpgrade(context));
		report(Consts.PurchaseState.CANCELED);
		assertFalse(InAppUtils.verifiedAppUpgrade(context));
	}

	@Test
	public void aCheckThatDoesNotDecodeToItsKeyIsRefused() {
		report(Consts.PurchaseState.PURCHASED);
		SharedPreferences prefs = InAppUtils.getInAppPrefs(context);
		String key = prefs.getString(KEY, null);
		String check = prefs.getString(CHECK, null);

		// This text may pass under the shared key, but it holds other text than the stored key
		// value.
		prefs.edit().putString(CHECK, new AESObfuscator("", "").obfuscate("another key")).commit();
		assertFalse(InAppUtils.verifiedAppUpgrade(context));

		// With the same package name and another salt, SHA-256 gives a different AES key, so GCM's
		// tag check fails.
		prefs.edit().putString(CHECK, new AESObfuscator(context.getPackageName(), "another salt").obfuscate(key)).commit();
		assertFalse(InAppUtils.verifiedAppUpgrade(context));

		prefs.edit().putString(CHECK, "bm90IG1hZGUgYnkgb2JmdXNjYXRl").commit();
		assertFalse(InAppUtils.verifiedAppUpgrade(context));

		// Overwriting the last four Base64 characters changes the end of the text, where GCM's tag
		// sits, so decoding fails.
		prefs.edit().putString(CHECK, check.substring(0, check.length() - 4) + "AAAA").commit();
		assertFalse(InAppUtils.verifiedAppUpgrade(context));

		// Restoring the original check shows that each refusal came from the check alone.
		prefs.edit().putString(CHECK, check).commit();
		assertTrue(InAppUtils.verifiedAppUpgrade(context));
	}
}
