/*
 * Stand-in for the app store's in-app billing service, which can't be had here. It answers
 * through ResponseHandler as the store would for a user who does not pay: billing is supported,
 * restoring finds no earlier purchase, and a purchase request ends without payment
 * (RESULT_USER_CANCELED). Only a test's own call to setPaidForTest makes a request for that item
 * end as PURCHASED.
 */
package com.elvodex.billing;

import android.content.Context;

public class InAppBillingService {
	private static String sPaidProductId = null;

	private Context mContext;

	/** The request that a purchase answer belongs to. */
	public static class RequestPurchase {
	}

	/** The request that a restore answer belongs to. */
	public static class RestoreTransactions {
	}

	/** For tests only: requests for productId are paid from now on; null makes them unpaid again. */
	public static void setPaidForTest(String productId) {
		sPaidProductId = productId;
	}

	public void setContext(Context context) {
		mContext = context;
	}

	public boolean checkBillingSupported() {
		ResponseHandler.checkBillingSupportedResponse(true);
		return true;
	}

	public boolean requestPurchase(String productId, String developerPayload) {
		RequestPurchase request = new RequestPurchase();
		if (productId.equals(sPaidProductId)) {
			long purchaseTime = System.currentTimeMillis();
			ResponseHandler.responseCodeReceived(request, Consts.ResponseCode.RESULT_OK);
			ResponseHandler.purchaseResponse(mContext, Consts.PurchaseState.PURCHASED, productId,
					"order." + purchaseTime, purchaseTime, developerPayload);
		} else {
			ResponseHandler.responseCodeReceived(request, Consts.ResponseCode.RESULT_USER_CANCELED);
		}
		return true;
	}

	public boolean restoreTransactions() {
		ResponseHandler.responseCodeReceived(new RestoreTransactions(), Consts.ResponseCode.RESULT_OK);
		return true;
	}

	public void unbind() {
		mContext = null;
	}
}
