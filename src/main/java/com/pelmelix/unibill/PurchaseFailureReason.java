package com.pelmelix.unibill;

/**
 * Sent to the game inside the purchase-failed JSON built by PurchaseFailedEvent.
 */
public enum PurchaseFailureReason {
	/**
	 * Used to indicate the user cancelled the purchase.
	 */
	USER_CANCELLED,
	/**
	 * Billing services are not ready for unibill to operate.
	 */
	BILLER_NOT_READY,
	/**
	 * The item cannot be purchased, e.g. because it is already owned.
	 */
	ITEM_UNAVAILABLE,
	/**
	 * Purchase failed for some unknown reason.
	 */
	UNKNOWN
}
