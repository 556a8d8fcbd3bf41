package billing;

/**
 * What BillingDataSource tells the screen that set itself as its listener. Only one listener is
 * set at a time; setting another replaces it.
 */
public interface BillingListener {

    /**
     * A purchase the store reports as purchased (a com.android.billingclient.api.Purchase). It
     * still has to be registered with the server, which decides whether the user is subscribed.
     */
    void onPurchased(Object purchase);

    /** The purchase of sku did not go through: cancelled, failed, or the store is unavailable. */
    default void onConsumeError(String sku, String message) {
    }

    /** Product details (and prices) arrived from the store. */
    default void onSkuSetDone() {
    }

    /** The list of the user's purchases was read again from the store. */
    default void onSubscriptionChanged() {
    }
}
