/*
 * Each tracking method builds a fresh parameter map and hands it to sendEvent, which logs it
 * through AppsFlyerLib with the object TEBApplication.getInstance returns as context. User
 * properties collect in one shared map. Every change to it pushes a copy of the whole map as
 * additional data, so earlier properties stay in place and are not replaced. logEvent with a
 * boolean and trackInstallSource only forward to trackEvent. The single instance is created lazily
 * under the class lock.
 */
package app.analytics;

import com.appsflyer.AFInAppEventParameterName;
import com.appsflyer.AFInAppEventType;
import com.appsflyer.AppsFlyerLib;
import com.appsflyer.AppsFlyerProperties;
import com.priraro.hummingbird.TEBApplication;

import java.util.HashMap;
import java.util.Map;

/**
 * Marketing analytics: purchases, subscription changes, paywall and voucher events go to
 * AppsFlyer as in-app events. The set* methods keep user properties that AppsFlyer attaches to
 * every later event. Screen and interaction events go through AnalyticsTracker instead.
 */
public final class Analytics {

    /**
     * Created on the first getInstance call; the class lock keeps two threads from each creating
     * an instance with its own property map.
     */
    private static Analytics instance = null;
    /**
     * Keys are only ever added or overwritten, never removed; it is changed only inside
     * setUserProperty, under this object's lock.
     */
    private final Map<String, Object> userProperties = new HashMap<>();

    private Analytics() {
    }

    public static synchronized Analytics getInstance() {
        if (instance == null) {
            instance = new Analytics();
        }
        return instance;
    }

    private void sendEvent(String eventName, Map<String, Object> values) {
        AppsFlyerLib.getInstance().logEvent(TEBApplication.getInstance(), eventName, values);
    }

    /** Replaces the data AppsFlyer adds to each event with the current user properties. */
    private synchronized void setUserProperty(String name, Object value) {
        userProperties.put(name, value);
        // Copying means later puts cannot change the map already handed over. After
        // setSubscribed(true, "annual") and setPaymentFailed(false), the data sent holds all three
        // keys.
        AppsFlyerLib.getInstance().setAdditionalData(new HashMap<>(userProperties));
    }

    public void setUserId(String userId) {
        AppsFlyerLib.getInstance().setCustomerUserId(userId);
    }

    /** The email is sent hashed. newUser tells a registration from a login. */
    public void identifyUser(boolean newUser, String email) {
        AppsFlyerLib.getInstance().setUserEmails(AppsFlyerProperties.EmailsCryptType.SHA256, email);
        // Both standard events go out with no parameters; the only thing that changes is which
        // event type newUser selects.
        sendEvent(newUser ? AFInAppEventType.COMPLETE_REGISTRATION : AFInAppEventType.LOGIN, new HashMap<String, Object>());
    }

    public void setSubscribed(boolean subscribed, String subscriptionType) {
        // There are two separate pushes, so between them the additional data briefly holds the new
        // flag alongside the old subscription type.
        setUserProperty("subscribed", subscribed);
        setUserProperty("subscription_type", subscriptionType);
    }

    public void setPaymentFailed(boolean paymentFailed) {
        setUserProperty("payment_failed", paymentFailed);
    }

    public void setPurchaseInProgress(boolean purchaseInProgress) {
        setUserProperty("purchase_in_progress", purchaseInProgress);
    }

    public void trackPageView(String deviceId, String pageName) {
        Map<String, Object> values = new HashMap<>();
        // The page name goes under the standard content parameter, and the device id under a
        // custom key.
        values.put(AFInAppEventParameterName.CONTENT, pageName);
        values.put("device_id", deviceId);
        sendEvent(AFInAppEventType.CONTENT_VIEW, values);
    }

    /** With asUserProperty, the value is also kept as a user property under the event's name. */
    public void trackEvent(String eventName, String value, boolean asUserProperty) {
        Map<String, Object> values = new HashMap<>();
        values.put(AFInAppEventParameterName.CONTENT, value);
        // The event is sent before the property is stored, so this value affects only events that
        // come after it.
        sendEvent(eventName, values);
        if (asUserProperty) {
            setUserProperty(eventName, value);
        }
    }

    /**
     * This overload is picked when the third argument is a boolean; with a String it resolves to
     * the content-id overload below.
     */
    public void logEvent(String eventName, String value, boolean asUserProperty) {
        trackEvent(eventName, value, asUserProperty);
    }

    public void logEvent(String eventName, String contentId, String content) {
        Map<String, Object> values = new HashMap<>();
        values.put(AFInAppEventParameterName.CONTENT_ID, contentId);
        values.put(AFInAppEventParameterName.CONTENT, content);
        sendEvent(eventName, values);
    }

    public void trackInstallSource(String eventName, String source, boolean asUserProperty) {
        trackEvent(eventName, source, asUserProperty);
    }

    public void trackCheckout(String productId, String billing, String price, String currency) {
        Map<String, Object> values = new HashMap<>();
        values.put(AFInAppEventParameterName.CONTENT_ID, productId);
        values.put("billing", billing);
        // The price is sent as a string under PRICE here, whereas trackPurchase sends the same
        // argument as REVENUE.
        values.put(AFInAppEventParameterName.PRICE, price);
        values.put(AFInAppEventParameterName.CURRENCY, currency);
        sendEvent(AFInAppEventType.INITIATED_CHECKOUT, values);
    }

    public void trackPurchase(String productId, String billing, String price, String currency) {
        Map<String, Object> values = new HashMap<>();
        values.put(AFInAppEventParameterName.CONTENT_ID, productId);
        values.put("billing", billing);
        values.put(AFInAppEventParameterName.REVENUE, price);
        values.put(AFInAppEventParameterName.CURRENCY, currency);
        sendEvent(AFInAppEventType.PURCHASE, values);
    }

    public void trackPurchaseResult(boolean success, String message) {
        Map<String, Object> values = new HashMap<>();
        // A null message is stored as is, since HashMap accepts null values.
        values.put(AFInAppEventParameterName.SUCCESS, success);
        values.put("message", message);
        sendEvent("purchase_result", values);
    }

    public void trackPaidSubscription(boolean renewal) {
        Map<String, Object> values = new HashMap<>();
        values.put("renewal", renewal);
        sendEvent(AFInAppEventType.SUBSCRIBE, values);
    }

    public void trackVoucherSubscription() {
        // Custom event names like this one are sent with an empty parameter map.
        sendEvent("voucher_subscription", new HashMap<String, Object>());
    }

    public void trackVoucherToPaid() {
        sendEvent("voucher_to_paid", new HashMap<String, Object>());
    }

    public void trackChurn(boolean voluntary, String reason) {
        Map<String, Object> values = new HashMap<>();
        values.put("voluntary", voluntary);
        values.put("reason", reason);
        // The reason may be null; it is passed on as given.
        sendEvent("churn", values);
    }
}
