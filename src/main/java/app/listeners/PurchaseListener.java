package app.listeners;

/**
 * Result of a purchase and of the price lookup in BillingManager.
 */
public interface PurchaseListener {

    void onPurchaseFailed();

    void onPurchaseAcknowledged();

    void onPriceLoaded(String price);
}
