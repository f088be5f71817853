/*
 * Upgrade screen that shows a background chosen by an intent extra and offers buy and cancel
 * buttons. On the in-app billing build (Prefs.isMkSku) it creates a billing service, registers an
 * observer whose callbacks arrive through a Handler, and undoes both in onDestroy. Buy sends an
 * "app_upgrade" purchase request once billing has been reported supported; in every other case it
 * opens a market page instead. A successful request starts a 10 s timeout that forces a
 * transaction restore unless a purchase state change arrives first; a purchased upgrade toggles a
 * preference and closes the screen.
 */
package com.elvodex.livewallpaper.christmas_silent_night;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.elvodex.billing.Consts;
import com.elvodex.billing.InAppBillingService;
import com.elvodex.billing.PurchaseObserver;
import com.elvodex.billing.ResponseHandler;

public class UpsellActivity extends Activity{
	
	Activity thisActivity = this;

	private static final String LOGTAG = "UpsellActivity";
	
	private Handler mHandler = null;
	private InAppPurchaseObserver mInAppPurchaseObserver = null;
	private InAppBillingService mBillingService = null;
	/**
	 * Stays false until onBillingSupported(true) arrives, so buy opens the market page until then.
	 */
	private boolean isBillingSupported = false;
	private static final int PURCHASE_STATE_CHANGED_TIMEOUT_MILLIS = 10000;
	/**
	 * Posted only after a purchase request returns RESULT_OK; if no state change cancels it within
	 * 10000 ms, it forces restoreTransactions.
	 */
	private Runnable mPurchaseStateChangedTimeoutRunnable = new Runnable() {
		public void run() {
			Log.i(LOGTAG, "timeout waiting for purchase state change");
			Log.i(LOGTAG, "Forcing a check for purchased content...");
			mBillingService.restoreTransactions();
		}
	};
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		// Must come before the two init calls below, which look up views in this layout.
		setContentView(R.layout.upsell_layout);

		initUpsellBackground();
		initButtons();
		
		initInAppBilling();
		
	}
	
	
	private void initInAppBilling(){
		if(Prefs.isMkSku()){
			mHandler = new Handler();
			mInAppPurchaseObserver = new InAppPurchaseObserver(mHandler);
			createService();
			ResponseHandler.register(mInAppPurchaseObserver);
			
			// Only a false result is acted on here; a true result still waits for the observer
			// callback to set the flag.
			if(!mBillingService.checkBillingSupported()){
				
				isBillingSupported= false;
			}
			
		}
	}


	private void initUpsellBackground() {
		
		// The launching intent must carry extras, since getExtras() returns null otherwise; a
		// missing type key falls back to the weather pack.
		int upsellScreenType = getIntent().getExtras().getInt(Prefs.UPSELL_SCREEN_TYPE_EXTRA, Prefs.UPSELL_SCREEN_TYPE_WEATHER_PACK);

		ImageView upsellBg = findViewById(R.id.upsell_background);
		
		Log.i(LOGTAG,"type = "+upsellScreenType);
		
		// Every type currently shows the weather background.
		switch(upsellScreenType){
		case Prefs.UPSELL_SCREEN_TYPE_WEATHER_PACK:
			upsellBg.setImageResource(R.drawable.upsell_background_weather);
			break;
		default:
			upsellBg.setImageResource(R.drawable.upsell_background_weather);
			break;
		}
		
	}


	private void initButtons() {
		
		findViewById(R.id.button_buy).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {				
				if(Prefs.isMkSku() && isBillingSupported){					
					// A false return means the request was not sent, so the market page is used
					// instead.
					if(!mBillingService.requestPurchase("app_upgrade", null)){						
						
						openSkuMarketToPro();
					}
				}
				else{
					openSkuMarketToPro();
				}
				
			}
		});
		
		findViewById(R.id.button_cancel).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {				
				finish();
				
			}
		});
		
	}
	
	
	@Override
	protected void onDestroy() {		
		super.onDestroy();
		
		// Unbinds, unregisters and removes any pending timeout, so the runnable cannot run after
		// mBillingService is set to null.
		if(Prefs.isMkSku()){
			// Unregister the service and observer
			removeService();
			ResponseHandler.unregister(mInAppPurchaseObserver);
			mInAppPurchaseObserver = null;
			mHandler.removeCallbacks(mPurchaseStateChangedTimeoutRunnable);
			mHandler = null;			
		}
		
	}
	
	
	private void createService() {
		// Repeat calls reuse the existing service.
		if (mBillingService == null) {
			mBillingService = new InAppBillingService();
			mBillingService.setContext(this);
		}
	}

	private void removeService() {
		if (mBillingService != null) {
			mBillingService.unbind();
			mBillingService = null;
		}
	}
	
	/**
	 * Runs when billing is reported supported, to pick up purchases made earlier.
	 */
	private void restoreInAppPrefs(){
		
		mBillingService.restoreTransactions();
		
		Log.i(LOGTAG, "Checking for previously purchased content...");
		Toast.makeText(this, "Checking for previously purchased content...", Toast.LENGTH_LONG).show();

	}
	
	
	private void openSkuMarketToPro(){
		
		String skuMarketUrl = "";
		
		// Either branch builds a page address for the pro package, and the screen finishes after
		// launching it.
		if(Prefs.isVzSku()){
			skuMarketUrl = "http://vendor.example/tools/vz_id_map.php?rd=true&package_name=com.elvodex.livewallpaper.christmas_silent_night";
		}
		else{
			skuMarketUrl = Prefs.getSkuMarketPrefix() + Prefs.PRO_PACKAGE_NAME;
		}
		
		Intent i = new Intent(Intent.ACTION_VIEW);
		i.setData(Uri.parse(skuMarketUrl));
		thisActivity.startActivity(i);
		
		thisActivity.finish();
	}
	
	
	
	
	
	
	// inner class for in-app purchase
	private class InAppPurchaseObserver extends PurchaseObserver {
		public InAppPurchaseObserver(Handler handler) {
			super(UpsellActivity.this, handler);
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
		public void onPurchaseStateChange(Consts.PurchaseState purchaseState, String itemId,
				int quantity, long purchaseTime, String developerPayload) {
			
			// Any state change, for any item, cancels the pending timeout.
			mHandler.removeCallbacks(mPurchaseStateChangedTimeoutRunnable);
			
			// Only a purchased upgrade closes the screen; other states leave it open.
			if (purchaseState == Consts.PurchaseState.PURCHASED
					&& itemId.equals("app_upgrade")) {
				
				Toast.makeText(UpsellActivity.this, "App has been upgraded with Weather Pack!", Toast.LENGTH_LONG).show();

				
				// toggle pref value for live wallpaper's SharedPreferenceChangeListener
				Prefs.togglInsignificantPrefToTriggerOnSharedPreferenceChanged();
				
				finish();
			}
			
		}

		@Override
		public void onRequestPurchaseResponse(InAppBillingService.RequestPurchase request,
				Consts.ResponseCode responseCode) {
			
			if (responseCode == Consts.ResponseCode.RESULT_OK) {
				
				// Purchase was completed successfully, an event will be sent later
				
				mHandler.removeCallbacks(mPurchaseStateChangedTimeoutRunnable);
				// Removing first keeps at most one timeout pending and restarts the 10 s window.
				mHandler.postDelayed(mPurchaseStateChangedTimeoutRunnable, PURCHASE_STATE_CHANGED_TIMEOUT_MILLIS);
			} 
			else if (responseCode == Consts.ResponseCode.RESULT_USER_CANCELED) {
				
				// user canceled purchase, don't need to take any actions here
			}
			else{
				// Error codes other than service unavailable are not reported to the user.
				if(responseCode == Consts.ResponseCode.RESULT_SERVICE_UNAVAILABLE ){
					Toast.makeText(UpsellActivity.this, "No network connection", Toast.LENGTH_SHORT).show();
				}
			}
		}

		@Override
		public void onRestoreTransactionsResponse(InAppBillingService.RestoreTransactions request,
				Consts.ResponseCode responseCode) {
			
			if (responseCode == Consts.ResponseCode.RESULT_OK) {
				
				// A successful restore makes the pending timeout unnecessary.
				mHandler.removeCallbacks(mPurchaseStateChangedTimeoutRunnable);
			}
			else if (responseCode == Consts.ResponseCode.RESULT_SERVICE_UNAVAILABLE ) {
				Toast.makeText(UpsellActivity.this, "No network connection", Toast.LENGTH_SHORT).show();
			}
			
		}
	}

	
	
	
}
