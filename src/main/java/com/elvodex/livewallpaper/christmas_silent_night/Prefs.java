/*
 * Provides the wallpaper's settings screen, plus static accessors that the rest of the program
 * uses to read preferences. onCreate inflates the preference tree and trims it by edition. On the
 * mk SKU in lite builds, it also sets up an in-app billing service with a purchase observer. When
 * the observer reports the upgrade as purchased, the weather options are enabled and the upgrade
 * entry is removed; otherwise clicking that entry sends the user to a store page. The static
 * getters read the default SharedPreferences, force lite-edition values, and turn stored list
 * codes into rendering numbers.
 */
package com.elvodex.livewallpaper.christmas_silent_night;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.util.Log;
import android.widget.Toast;

import com.elvodex.billing.Consts;
import com.elvodex.billing.InAppBillingService;
import com.elvodex.billing.InAppUtils;
import com.elvodex.billing.PurchaseObserver;
import com.elvodex.billing.ResponseHandler;

public class Prefs extends PreferenceActivity {
    
    public static final boolean MASTER_DEBUG = false;

    /**
     * Codes stored as strings under snow_amount and turned into flake counts by
     * getSnowAmountFromValue. The -1 code is used here only by getSnowAmount for the lite edition.
     */
    public static final int SNOW_AMOUNT_LITE_VERSION_PUFFS = -1;
    public static final int SNOW_AMOUNT_NONE = 0; 
    public static final int SNOW_AMOUNT_LIGHT = 1;
    public static final int SNOW_AMOUNT_MEDIUM = 2;
    public static final int SNOW_AMOUNT_HEAVY = 3;
    public static final int SNOW_AMOUNT_BLIZZARD = 4;
    
    /**
     * Codes stored as strings under fog_speed; getFogSpeedFromValue turns 0, 1 and 2 into speeds
     * 4, 8 and 12.
     */
    public static final int FOG_SPEED_SLOW = 0;
    public static final int FOG_SPEED_MEDIUM = 1;
    public static final int FOG_SPEED_FAST = 2;
           
    public static final String LITE_PACKAGE_NAME = "com.elvodex.livewallpaper.christmas_silent_night.lite";
    public static final String PRO_PACKAGE_NAME = "com.elvodex.livewallpaper.christmas_silent_night";

    /**
     * Compared against the sku_name string resource by the isXxSku helpers; isUpgradeable treats
     * the ns value as not upgradeable.
     */
    public static final String SKU_BN = "bn";
    public static final String SKU_AZ = "az";
    public static final String SKU_VZ = "vz";
    public static final String SKU_MK = "mk";
    public static final String SKU_SE = "se";
    public static final String SKU_NS = "ns";
    
    private static final String LOGTAG = "Prefs";
    
    public static final boolean SHOW_DRAW_CALLS = false;

    /**
     * Edition flags tested against the package name constant; with the value above, IS_LW is true
     * and IS_SS is false.
     */
    public static final boolean IS_SS  = PRO_PACKAGE_NAME.contains(".screensaver.");
    public static final boolean IS_LW  = PRO_PACKAGE_NAME.contains(".livewallpaper.");
    
    public static final String UPSELL_SCREEN_TYPE_EXTRA = "upsell_screen_type_extra";
    public static final int UPSELL_SCREEN_TYPE_WEATHER_PACK = 10;

    /**
     * Looked up once in onCreate and edited later when the upgrade is bought; they are null before
     * onCreate runs.
     */
    private PreferenceScreen prefScreen = null;
    private PreferenceCategory wpCategory = null;
    private Preference weatherPackUpgrade = null;
    
    Activity thisActivity = this;
    
    /*
     * InAppPurchase 
     * 
     */
    private static final int PURCHASE_STATE_CHANGED_TIMEOUT_MILLIS = 1000 * 10; // 10 s
    
    /**
     * Created only for lite builds on the mk SKU and null otherwise. onDestroy guards its cleanup
     * of these with the same condition.
     */
    private Handler mHandler = null;
    private InAppPurchaseObserver mInAppPurchaseObserver = null;
    private InAppBillingService mBillingService = null;
    
    /**
     * Becomes true only in onBillingSupported, so an upgrade click before that callback goes to
     * the store page instead.
     */
    private boolean isBillingSupported = false;
    
    /**
     * Posted when a purchase request is accepted and cancelled by a purchase state change or a
     * successful restore. If it runs, restoreTransactions asks the service to report purchases
     * again, so the unlock does not depend on a single notification.
     */
    private Runnable mPurchaseStateChangedTimeoutRunnable = new Runnable() {

        @Override
        public void run() {
            Log.i(LOGTAG, "timeout waiting for purchase state change");
            
            Log.i(LOGTAG, "Forcing a check for purchased content...");
                        
            mBillingService.restoreTransactions();
        }
        
    };
    
    
    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        // The settings_title string is a format pattern whose placeholder receives the app name.
        setTitle(String.format(getString(R.string.settings_title), getString(R.string.app_name)));
        addPreferencesFromResource(R.xml.settings);
        
        prefScreen = (PreferenceScreen)findPreference("settings_root");
        wpCategory = (PreferenceCategory)prefScreen.findPreference("wp_category");
        weatherPackUpgrade = findPreference("wp_upgrade");
        
        // Three cases: the full edition hides only the upgrade entry; an upgradeable lite build
        // keeps the weather options but disables them; a non-upgradeable lite build removes the
        // upgrade entry and the whole weather category.
        if(!isLite()) {
            prefScreen.removePreference(weatherPackUpgrade);
        } else {
            
            if (isUpgradeable()) {
                handleAllWeatherPrefs(false);
            } else {
                prefScreen.removePreference(weatherPackUpgrade);
                wpCategory.removeAll();
                prefScreen.removePreference(wpCategory);
            }
            
            handleInAppPurchaseWorker();
            
            // Returning true marks the click as handled.
            weatherPackUpgrade.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
    
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    
                    weatherUpgradeClicked();
                    
                    return true;
                }
            });
            
        }
        
        // The se and bn SKUs lose the other category entirely. Every other SKU keeps a get_more
        // entry that opens the URL from resources with an ACTION_VIEW intent.
        if (isSeSku() || isBnSku()) {
            Preference otherCatCategory = findPreference("other_cat");
            prefScreen.removePreference(otherCatCategory);
        } else {
            
            Preference getMoreButton = findPreference("get_more");
            
            getMoreButton.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
    
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    
                    String url = getResources().getString(R.string.get_more_live_wallpapers_url);
                    Intent i = new Intent(Intent.ACTION_VIEW);
                    i.setData(Uri.parse(url));
                    startActivity(i);       
                    
                    // Returning false lets default click handling continue after the viewer is
                    // launched.
                    return false;
                }
            });
        }
    }
    
    /**
     * Called when the observer sees app_upgrade in the PURCHASED state; it undoes the disabling
     * done in onCreate.
     */
    private void handleUpgradePurchasedOrRestored() {
        handleAllWeatherPrefs(true);
        prefScreen.removePreference(weatherPackUpgrade);
    }
    
    /**
     * Each key must exist in the settings XML, because findPreference returns null for an unknown
     * key and the following setEnabled call would then throw.
     */
    private void handleAllWeatherPrefs(boolean shouldEnable) {
        Preference smootherAnimations = findPreference("enable_smoother_animations");
        smootherAnimations.setEnabled(shouldEnable);
        
        Preference moon = findPreference("enable_moon");
        moon.setEnabled(shouldEnable);
        
        Preference fog = findPreference("enable_fog");
        fog.setEnabled(shouldEnable);
        
        Preference lightHalo = findPreference("enable_light_halos");
        lightHalo.setEnabled(shouldEnable);
        
        Preference fogSpeed = findPreference("fog_speed");
        fogSpeed.setEnabled(shouldEnable);
        
        Preference snowAmount = findPreference("snow_amount");
        snowAmount.setEnabled(shouldEnable);
    }
    
    @Override
    public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
        return super.onPreferenceTreeClick(preferenceScreen, preference);
               
    }
    
    /**
     * In-app purchase is tried only on the mk SKU once billing support is confirmed. If
     * requestPurchase returns false, the store page is opened instead.
     */
    private void weatherUpgradeClicked() {
        if (isMkSku() && isBillingSupported) {
            if (!mBillingService.requestPurchase("app_upgrade", null)) {
            	openSkuMarketToPro();
            }
            
        } else {
        	openSkuMarketToPro();
        }
    }
    
    /**
     * Order matters here: the observer needs the handler, and the service must exist before the
     * support check is issued. A false return leaves the flag false, and a positive answer can set
     * it only later through onBillingSupported.
     */
    private void handleInAppPurchaseWorker() {
        if (isMkSku()) {
    
            mHandler = new Handler();        
            mInAppPurchaseObserver = new InAppPurchaseObserver(mHandler);
            
            createService();
            
            ResponseHandler.register(mInAppPurchaseObserver);
                    
            // Verify billing is available!
            if (!mBillingService.checkBillingSupported()) {
                isBillingSupported = false;
            }
        }
    }
    
    /**
     * A second call keeps the existing service instead of creating another.
     */
    private void createService() {
        if (mBillingService == null) {
            mBillingService = new InAppBillingService();
            mBillingService.setContext(this);
        }
    }
    
    /**
     * Unbinds before dropping the reference, so that the service connection is released.
     */
    private void removeService() {
        if (mBillingService != null) {
            mBillingService.unbind();
            mBillingService = null;
        }
    }
     
    /**
     * Called from onBillingSupported, so past purchases are requested again each time billing
     * support is confirmed.
     */
    private void restoreInAppPrefs() {

        mBillingService.restoreTransactions();
    
        Log.i(LOGTAG, "Checking for previously purchased content...");
    
        Toast.makeText(this, "Checking for previously purchased content...", Toast.LENGTH_LONG).show();
    }
    
    private class InAppPurchaseObserver extends PurchaseObserver {
        
        public InAppPurchaseObserver(Handler handler) {
            super(Prefs.this, handler);
        }
        
        @Override
        public void onBillingSupported(boolean supported) {
            if (supported) {
                restoreInAppPrefs();
                isBillingSupported = true;
            } else {
                isBillingSupported = false;
            }
        }
        
        @Override
        public void onPurchaseStateChange(Consts.PurchaseState purchaseState, String itemId, int quantity, long purchaseTime, String developerPayload) {
            
            // remove the timeout
            mHandler.removeCallbacks(mPurchaseStateChangedTimeoutRunnable);
                
            // check if purchaseState is item changed
            if (purchaseState == Consts.PurchaseState.PURCHASED && itemId.equals("app_upgrade"))  {
                
                Toast.makeText(Prefs.this, "App has been upgraded with Weather Pack!", Toast.LENGTH_LONG).show();
                
                handleUpgradePurchasedOrRestored();
            }
        }
        
        @Override
        public void onRequestPurchaseResponse(InAppBillingService.RequestPurchase request, Consts.ResponseCode responseCode) {
            // Only RESULT_OK arms the timeout. Removing it first keeps a single pending copy if
            // several requests succeed in a row.
            if (responseCode == Consts.ResponseCode.RESULT_OK) {
                
                // wait for the purchase state change; force a restore if it doesn't arrive in time
                mHandler.removeCallbacks(mPurchaseStateChangedTimeoutRunnable);
                mHandler.postDelayed(mPurchaseStateChangedTimeoutRunnable, PURCHASE_STATE_CHANGED_TIMEOUT_MILLIS);
                
            } else if (responseCode == Consts.ResponseCode.RESULT_USER_CANCELED) {
                // nothing to do
            } else if (responseCode == Consts.ResponseCode.RESULT_SERVICE_UNAVAILABLE) {
                // offer user more appropriate toast msg
                Toast.makeText(Prefs.this, "No network connection", Toast.LENGTH_SHORT).show();
            }
        }
        
        @Override
        public void onRestoreTransactionsResponse(InAppBillingService.RestoreTransactions request, Consts.ResponseCode responseCode) {
            // A successful restore cancels the timeout. Codes other than service unavailable are
            // ignored.
            if (responseCode == Consts.ResponseCode.RESULT_OK) {
                // remove the timeout since we've finished responding
                mHandler.removeCallbacks(mPurchaseStateChangedTimeoutRunnable);
                
            } else if (responseCode == Consts.ResponseCode.RESULT_SERVICE_UNAVAILABLE) {
                // offer user more appropriate toast msg
                Toast.makeText(Prefs.this, "No network connection", Toast.LENGTH_SHORT).show();
            }
        }
        
    }
    
    /**
     * For the vz SKU, a fixed mapping URL with the pro package appended is used; otherwise the
     * store prefix resource is joined with PRO_PACKAGE_NAME. This activity finishes after the
     * store is launched.
     */
    private void openSkuMarketToPro() {

        String skuMarketUrl = "";
        
        if (isVzSku()) {
            skuMarketUrl = "http://sku-map.example/tools/vz_id_map.php?rd=true&package_name=" + PRO_PACKAGE_NAME;
        } else {
            skuMarketUrl = getSkuMarketPrefix() + PRO_PACKAGE_NAME; 
        }
        
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setData(Uri.parse(skuMarketUrl));
        thisActivity.startActivity(i);

        thisActivity.finish();
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        
        // Teardown follows setup in reverse: the service is unbound, then the observer is
        // unregistered. The pending timeout is removed last, so it cannot call restoreTransactions
        // after the service reference has become null.
        if (isLite() && isMkSku()) {
            
            removeService();
            
            ResponseHandler.unregister(mInAppPurchaseObserver);
            mInAppPurchaseObserver = null;
            
            mHandler.removeCallbacks(mPurchaseStateChangedTimeoutRunnable);
            mHandler = null;
        }
    }
    
    /**
     * Checks the fully qualified class name, so the result depends on which package this class is
     * built into.
     */
    static boolean isLitePackagename() {
        return (Prefs.class.getName().indexOf(".lite") >= 0);
    }

    static String getSkuName() {
        return CustomApplication.getContext().getString(R.string.sku_name);
    }

    static String getSkuMarketPrefix() {
        return CustomApplication.getContext().getString(R.string.sku_market_prefix);
    }

    static boolean isMkSku() {
        return getSkuName().equals(SKU_MK);
    }

    static boolean isVzSku() {
        return getSkuName().equals(SKU_VZ);
    }

    static boolean isSeSku() {
        return getSkuName().equals(SKU_SE);
    }
    
    static boolean isBnSku() {
        return getSkuName().equals(SKU_BN);
    }
    
    /**
     * Lite means a .lite package without a verified upgrade. Once InAppUtils verifies the upgrade,
     * the lite branches in the getters below stop applying.
     */
    static boolean isLite() {
        return isLitePackagename() && !InAppUtils.verifiedAppUpgrade(CustomApplication.getContext());
    }

    /**
     * A build is upgradeable unless its SKU is ns or its market prefix resource is empty.
     */
    static boolean isUpgradeable() {
        return (!getSkuName().equals(SKU_NS) && !getSkuMarketPrefix().equals(""));
    }
    
    /**
     * Flipping the value guarantees that the stored boolean actually changes. A registered change
     * listener therefore gets a callback even though nothing else was edited.
     */
    public static void togglInsignificantPrefToTriggerOnSharedPreferenceChanged() {
        
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(CustomApplication.getContext());
        
        boolean prefValue = prefs.getBoolean("insignificant_value", false);
        
        prefValue = !prefValue;
        
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("insignificant_value", prefValue);
        editor.commit();        
    }
    
    /**
     * Defaults to true when the key was never written.
     */
    public static boolean getSkyShimmerEnabled() {
        
        return (PreferenceManager.getDefaultSharedPreferences(CustomApplication.getContext())
                .getBoolean("enable_sky_shimmer", true));
    }
    
    /**
     * Always false in lite; otherwise the stored value, defaulting to false.
     */
    public static boolean getSmootherAnimationsEnabled() {
         
        return (!isLite()) ? (PreferenceManager.getDefaultSharedPreferences(CustomApplication.getContext())
                .getBoolean("enable_smoother_animations", false)) : false;
    }
   
    /**
     * In lite, the moon follows isUpgradeable instead of a preference; otherwise the stored value,
     * defaulting to true.
     */
    public static boolean getMoonEnabled() {
 
        return (isLite()) ? isUpgradeable() : (PreferenceManager.getDefaultSharedPreferences(CustomApplication.getContext())
                .getBoolean("enable_moon", true));
    }
   
    /**
     * Always false in lite; otherwise the stored value, defaulting to true.
     */
    public static boolean getLightHalosEnabled() {
         
        return (isLite()) ? false : (PreferenceManager.getDefaultSharedPreferences(CustomApplication.getContext())
                .getBoolean("enable_light_halos", true));
    }
  
    public static boolean getFogEnabled() {
        
        return (isLite()) ? false : (PreferenceManager.getDefaultSharedPreferences(CustomApplication.getContext())
                .getBoolean("enable_fog", true));
    }

    /**
     * Not gated by isLite. Example: a stored "0" gives 4, and an unset key falls back to medium
     * and gives 8. A stored value that is not a decimal integer makes Integer.valueOf throw
     * NumberFormatException.
     */
    public static int getFogSpeed() {
        
        String stringFogSpeed = PreferenceManager.getDefaultSharedPreferences(CustomApplication.getContext())
                .getString("fog_speed", String.valueOf(FOG_SPEED_MEDIUM));
        
        return getFogSpeedFromValue(Integer.valueOf(stringFogSpeed));
    }
    
    /**
     * Codes outside 0 to 2 return -1.
     */
    public static int getFogSpeedFromValue(int val) {
        
        int fogSpeed = -1;
        
        switch (val) {
        case FOG_SPEED_SLOW: 
            fogSpeed = 4;
            break;
        case FOG_SPEED_MEDIUM:
            fogSpeed = 8;
            break;
        case FOG_SPEED_FAST:
            fogSpeed = 12;
            break;
        default:
            // can only happen if we get into an invalid state or add something and 
            // forget to do one or all of this
        }
        
        return fogSpeed;
    }

    /**
     * Lite ignores the preference and uses the puffs code, giving 10. Otherwise a stored "3" gives
     * 100 and an unset key gives 50.
     */
    public static int getSnowAmount() {
        
        return (isLite()) ? getSnowAmountFromValue(SNOW_AMOUNT_LITE_VERSION_PUFFS) : getSnowAmountFromValue(Integer.valueOf(PreferenceManager.getDefaultSharedPreferences(CustomApplication.getContext())
                .getString("snow_amount", String.valueOf(SNOW_AMOUNT_MEDIUM))));

    }
    
    /**
     * Unknown codes fall through with 0, the same result as the none code.
     */
    public static int getSnowAmountFromValue(int val) {
        
        int snowAmount = 0;
        
        switch (val) {
        case SNOW_AMOUNT_LITE_VERSION_PUFFS: 
            snowAmount = 10;
            break;
        case SNOW_AMOUNT_NONE: 
            snowAmount = 0;
            break;
        case SNOW_AMOUNT_LIGHT:
            snowAmount = 25;
            break;
        case SNOW_AMOUNT_MEDIUM:
            snowAmount = 50;
            break;
        case SNOW_AMOUNT_HEAVY:
            snowAmount = 100;
            break;
        case SNOW_AMOUNT_BLIZZARD:
            snowAmount = 250;
            break;
        default:
            // can only happen if we get into an invalid state or add something and 
            // forget to do one or all of this
        }
        
        return snowAmount;
    }
    
    /**
     * commit writes synchronously. shouldUseLessBgFrames reads the same key, defaulting to false.
     */
    public static void setUseLessBgFrames(boolean useLess) {
        
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(CustomApplication.getContext());
        
        prefs.edit().putBoolean("use_less_bg_frames", useLess).commit();
    }
    
    public static boolean shouldUseLessBgFrames() {
        
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(CustomApplication.getContext());
        
        return prefs.getBoolean("use_less_bg_frames", false);
    }
}
