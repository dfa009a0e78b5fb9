package com.galberio.sappasportlog.billing;

/**
 * Answers of the app store's billing service, as passed to PaymentChecker.PaymentPurchaseObserver.
 */
public class Consts {

	/**
	 * State of a purchased item.
	 */
	public enum PurchaseState {
		/**
		 * PaymentChecker only ever reports PURCHASED.
		 */
		PURCHASED,
		REFUNDED
	}

	/**
	 * Answer to a request sent to the store.
	 */
	public enum ResponseCode {
		RESULT_OK,
		RESULT_USER_CANCELED,
		RESULT_ERROR
	}
}
