package com.galberio.sappasportlog.billing;

import android.app.Activity;
import android.os.Handler;
import android.util.Log;

import com.android.vending.billing.MarketBillingStandIn;
import com.galberio.sappasportlog.utils.SharedPrefsUtils;

import java.util.List;

/**
 * Talks to the app store's billing service for one activity. Answers reach the observer through
 * its Handler, and only between onStart and onStop. A purchase is stored with
 * SharedPrefsUtils.setLicense before the observer hears of it.
 */
public class PaymentChecker {

	private static final String TAG = PaymentChecker.class.getSimpleName();

	private final Activity activity;
	private final PaymentPurchaseObserver observer;
	/**
	 * Posted answers check this when they run. Answers that arrive while stopped are dropped, not
	 * queued.
	 */
	private boolean isStarted;

	public PaymentChecker(Activity activity, PaymentPurchaseObserver observer) {
		this.activity = activity;
		this.observer = observer;
	}

	/**
	 * Asks whether in-app billing is supported; the answer arrives as onBillingSupported.
	 */
	public void onCreate() {
		Log.d(TAG, "onCreate");
		// Asked at once; only the answer is posted, and it is dropped unless started by the time
		// it runs.
		final boolean supported = MarketBillingStandIn.isBillingSupported();
		post(new Runnable() {
			@Override
			public void run() {
				observer.onBillingSupported(supported, "inapp");
			}
		});
	}

	public void onStart() {
		isStarted = true;
	}

	public void onStop() {
		isStarted = false;
	}

	public void onDestroy() {
		Log.d(TAG, "onDestroy");
		isStarted = false;
	}

	/**
	 * Records that the store's purchases have been restored once on this device.
	 */
	public void setDBInitialized() {
		SharedPrefsUtils.setGplayInitialized(activity, true);
	}

	/**
	 * Returns true when the purchases were restored before. Otherwise starts the restore and
	 * returns false; the end of the restore arrives as onRestoreTransactionsResponse.
	 */
	public boolean restoreTransactionsIfNecessary() {
		if (SharedPrefsUtils.isGplayInitialized(activity)) {
			return true;
		}
		Log.d(TAG, "restoreTransactions");
		final List<String> purchased = MarketBillingStandIn.getPurchasedProducts();
		// Each product the store knows is stored as a license and reported with a null payload.
		// These posts go out before the restore answer, so the observer hears of them first.
		for (String productId : purchased) {
			onPurchased(productId, null);
		}
		post(new Runnable() {
			@Override
			public void run() {
				observer.onRestoreTransactionsResponse(new BillingService.RestoreTransactions(), Consts.ResponseCode.RESULT_OK);
			}
		});
		return false;
	}

	/**
	 * Sends the purchase request; the answer arrives as onRequestPurchaseResponse and, for a
	 * completed purchase, onPurchaseStateChange.
	 */
	public void requestPurchase(String productId, final String developerPayload) {
		Log.d(TAG, "requestPurchase " + productId);
		final BillingService.RequestPurchase request = new BillingService.RequestPurchase(productId);
		final boolean completed = MarketBillingStandIn.requestPurchase(productId);
		// Completed means RESULT_OK. Otherwise a failing request means RESULT_ERROR, and anything
		// else counts as the user cancelling.
		final Consts.ResponseCode response = completed ? Consts.ResponseCode.RESULT_OK
				: MarketBillingStandIn.isPurchaseRequestFailing() ? Consts.ResponseCode.RESULT_ERROR : Consts.ResponseCode.RESULT_USER_CANCELED;
		// Posted before onPurchased posts its state change, so on the same handler the observer
		// gets RESULT_OK first.
		post(new Runnable() {
			@Override
			public void run() {
				observer.onRequestPurchaseResponse(request, response);
			}
		});
		if (completed) {
			onPurchased(productId, developerPayload);
		}
	}

	/**
	 * Stores the license first, so the observer finds it when it checks.
	 */
	private void onPurchased(final String productId, final String developerPayload) {
		Log.d(TAG, "onPurchased " + productId);
		SharedPrefsUtils.setLicense(activity, productId, true);
		// The purchase time is this device's clock at the moment of reporting.
		final long purchaseTime = System.currentTimeMillis();
		post(new Runnable() {
			@Override
			public void run() {
				observer.onPurchaseStateChange(Consts.PurchaseState.PURCHASED, productId, purchaseTime, developerPayload);
			}
		});
	}

	/**
	 * isStarted is read when the callback runs, not when it is posted.
	 */
	private void post(final Runnable callback) {
		observer.handler.post(new Runnable() {
			@Override
			public void run() {
				if (isStarted) {
					callback.run();
				}
			}
		});
	}

	/**
	 * Receives the store's answers on the thread of the given Handler.
	 */
	public static abstract class PaymentPurchaseObserver {
		private final Handler handler;

		public PaymentPurchaseObserver(Activity activity, Handler handler) {
			this.handler = handler;
		}

		public abstract void onBillingSupported(boolean supported, String type);

		public abstract void onPurchaseStateChange(Consts.PurchaseState purchaseState, String itemId, long purchaseTime, String developerPayload);

		public abstract void onRequestPurchaseResponse(BillingService.RequestPurchase request, Consts.ResponseCode responseCode);

		public abstract void onRestoreTransactionsResponse(BillingService.RestoreTransactions request, Consts.ResponseCode responseCode);

		public abstract void showMessage(int messageId);
	}
}
