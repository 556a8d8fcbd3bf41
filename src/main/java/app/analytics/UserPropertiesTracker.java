/*
 * A lazily created singleton with no state of its own; it forwards both arguments to
 * Analytics.setSubscribed, which stores them as user properties.
 */
package app.analytics;

/**
 * The subscription state as a user property, kept by Analytics.
 */
public final class UserPropertiesTracker {

    private static UserPropertiesTracker instance = null;

    private UserPropertiesTracker() {
    }

    public static synchronized UserPropertiesTracker getInstance() {
        if (instance == null) {
            instance = new UserPropertiesTracker();
        }
        return instance;
    }

    public void setSubscriptionStatus(boolean subscribed, String subscriptionType) {
        Analytics.getInstance().setSubscribed(subscribed, subscriptionType);
    }
}
