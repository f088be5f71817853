package com.elvodex.billing;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.util.UUID;

public class InAppUtils {
	private static final String LOGTAG = "InAppUtils";

	
	static void updateInAppPrefs(Context context,
			Consts.PurchaseState purchaseState, String productId,
			String orderId, long purchaseTime, String developerPayload) {
		
		SharedPreferences prefs = getInAppPrefs(context);
		SharedPreferences.Editor edit = prefs.edit();
		
		// Removing both entries makes a later verifyPref read empty strings and return false.
		if(purchaseState == Consts.PurchaseState.REFUNDED || purchaseState == Consts.PurchaseState.CANCELED) {
			edit.remove("key_com.elvodex.livewallpaper.christmas_silent_night." + productId);
			edit.remove("check_com.elvodex.livewallpaper.christmas_silent_night." + productId);
			edit.commit();
		} else if (purchaseState == Consts.PurchaseState.PURCHASED) {
			AESObfuscator o = getObfuscator(context);
			
			// Each PURCHASED update makes a new UUID, so a repeated purchase replaces the pair,
			// and key and check are written in one commit.
			String newKeyVal = UUID.randomUUID().toString();
			String productIdKey = "key_com.elvodex.livewallpaper.christmas_silent_night." + productId;
			edit.putString(productIdKey, newKeyVal);
			
			String newCheck = o.obfuscate(newKeyVal);
			String keyIdCheck = "check_com.elvodex.livewallpaper.christmas_silent_night." + productId;
			edit.putString(keyIdCheck, newCheck);
			
			edit.commit();
		}
					
	}
	

	public static SharedPreferences getInAppPrefs(Context context) {
		return context.getSharedPreferences("in_app_purchases",
				Context.MODE_PRIVATE);
	}

	/**
	 * Checks the entries whose product id is "app_upgrade", the same suffix updateInAppPrefs
	 * appends for that product.
	 */
	public static boolean verifiedAppUpgrade(Context context) {
		return verifyPref(context, "app_upgrade");
	}

	private static boolean verifyPref(Context context, String item) {
		SharedPreferences prefs = getInAppPrefs(context);
		String key = prefs.getString("key_com.elvodex.livewallpaper.christmas_silent_night."
				+ item, "");
		String oCheck = prefs.getString("check_com.elvodex.livewallpaper.christmas_silent_night."
				+ item, "");

		boolean verified = false;
		if (!key.equals("") && !oCheck.equals("")) {
			try {
				verified = key.equals(getObfuscator(context).unobfuscate(oCheck));
			} catch (ValidationException e) {
				// retry once with a freshly obtained obfuscator
				try {
					verified = key.equals(getObfuscator(context).unobfuscate(oCheck));
				} catch (Exception exception2) {
				}
			}
			catch (Exception e) {
			}			
		}

		return verified;
	}
	
	/**
	 * Unless isReady() is true, the salt is the telephony device id followed by ANDROID_ID, each
	 * replaced by its own fixed fallback when null. A check written earlier can then be read back
	 * while these ids stay the same.
	 */
	private static AESObfuscator getObfuscator(Context context) {
		AESObfuscator obfuscator;
		if(AESObfuscator.isReady()){
			obfuscator = new AESObfuscator("", "");
		}else{
			TelephonyManager tm = (TelephonyManager) context
					.getSystemService(Context.TELEPHONY_SERVICE);
			String deviceId;
			String deviceSalt;
			if (tm != null && tm.getDeviceId() != null) {
				deviceId = tm.getDeviceId();
			} else {
				deviceId = "nodeviceid758gab70as14h8sd8f9sf";
			}

			// Use AndroidID to salt obfuscator
			deviceSalt = Settings.Secure.getString(context.getContentResolver(),
					Settings.Secure.ANDROID_ID);

			if (deviceSalt == null) {
				deviceSalt = "noandroidid0239547sbqeif12357a";
			}

			String salt = deviceId + deviceSalt;
			obfuscator = new AESObfuscator(context.getPackageName(), salt);
		}

		return obfuscator;
	}
}
