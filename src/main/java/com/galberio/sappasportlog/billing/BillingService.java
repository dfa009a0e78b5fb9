package com.galberio.sappasportlog.billing;

/**
 * Requests that PaymentChecker sends to the app store's billing service; each one is handed back
 * with the store's answer.
 */
public class BillingService {

	/**
	 * Purchase of one product.
	 */
	public static class RequestPurchase {
		/**
		 * The product id as sent to the store. The request object comes back to the observer with
		 * the answer.
		 */
		public final String mProductId;

		public RequestPurchase(String productId) {
			mProductId = productId;
		}
	}

	/**
	 * Replay of every purchase the store knows for this user.
	 */
	public static class RestoreTransactions {
	}
}
