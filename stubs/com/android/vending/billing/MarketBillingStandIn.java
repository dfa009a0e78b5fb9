/*
 * Stands in for the app store's billing service (an outside service that is not rebuilt here).
 * It answers: billing is supported, nothing is purchased, and a purchase request is not completed
 * (as if the user cancelled). Only a test's own call to setPurchasedForTest makes it answer paid.
 */
package com.android.vending.billing;

import java.util.Collections;
import java.util.List;

public final class MarketBillingStandIn {

	private static volatile String purchasedForTest;

	private MarketBillingStandIn() {
	}

	public static boolean isBillingSupported() {
		return true;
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

	/** For tests only: the store answers that productId is bought; null undoes it. */
	public static void setPurchasedForTest(String productId) {
		purchasedForTest = productId;
	}
}
