/*
 * Stands in for the app store's billing service (an outside service that is not rebuilt here).
 * It answers: billing is supported, nothing is purchased, and a purchase request is not completed
 * (as if the user cancelled). Only a test's own call to setPurchasedForTest makes it answer paid;
 * setUnavailableForTest makes it answer as a store that does not support billing or fails requests.
 */
package com.android.vending.billing;

import java.util.Collections;
import java.util.List;

public final class MarketBillingStandIn {

	private static volatile String purchasedForTest;
	private static volatile boolean unsupportedForTest;
	private static volatile boolean failingForTest;

	private MarketBillingStandIn() {
	}

	public static boolean isBillingSupported() {
		return !unsupportedForTest;
	}

	/** Products the store reports as bought by this user. */
	public static List<String> getPurchasedProducts() {
		String productId = purchasedForTest;
		return productId == null ? Collections.<String>emptyList() : Collections.singletonList(productId);
	}

	/** True only when the store completed the purchase of productId. */
	public static boolean requestPurchase(String productId) {
		return productId != null && productId.equals(purchasedForTest);
	}

	/** True when the store answers a purchase request with an error rather than the user's cancel. */
	public static boolean isPurchaseRequestFailing() {
		return failingForTest;
	}

	/** For tests only: the store answers that productId is bought; null undoes it. */
	public static void setPurchasedForTest(String productId) {
		purchasedForTest = productId;
	}

	/** For tests only: the store answers that billing is not supported, or fails purchase requests; false, false undoes it. */
	public static void setUnavailableForTest(boolean billingUnsupported, boolean requestsFailing) {
		unsupportedForTest = billingUnsupported;
		failingForTest = requestsFailing;
	}
}
