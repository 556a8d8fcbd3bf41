package billing;

import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

/**
 * Builds the product descriptions that the analytics of non-Google payments (Alipay) send: a JSON
 * object with the product id, and the plan period, price, currency or time when known. This is
 * what TEBApplication.getPriceCalculator() returns.
 */
public class SubscriptionPriceCalculator {

    static final String KEY_PRODUCT_ID = "productId";
    static final String KEY_PRICE = "price";
    private static final String KEY_PERIOD = "period";
    private static final String KEY_CURRENCY = "currency";
    private static final String KEY_TIME = "time";

    private static final SubscriptionPriceCalculator instance = new SubscriptionPriceCalculator();

    public static SubscriptionPriceCalculator getInstance() {
        return instance;
    }

    /** period is the plan chosen ("monthly" for the three-month plan). */
    public Object createMonthlyProduct(String period, String productId, String price) {
        return createProduct(period, productId, price);
    }

    /** period is the plan chosen ("annual"). */
    public Object createAnnualProduct(String period, String productId, String price) {
        return createProduct(period, productId, price);
    }

    /** The product bought at timeMillis, as the purchase analytics report it. */
    public Object buildPriceInfo(String productId, long timeMillis, String price, String currency) {
        JSONObject info = new JSONObject();
        try {
            info.put(KEY_PRODUCT_ID, productId);
            info.put(KEY_TIME, timeMillis);
            info.put(KEY_PRICE, price);
            info.put(KEY_CURRENCY, currency);
        } catch (JSONException e) {
            Timber.e(e.getMessage());
        }
        return info;
    }

    /** The product id that purchase analytics report for a description from buildPriceInfo. */
    public String calculate(Object priceInfo) {
        return ProductInfoParser.getInstance().getProductId(priceInfo);
    }

    private Object createProduct(String period, String productId, String price) {
        JSONObject product = new JSONObject();
        try {
            product.put(KEY_PERIOD, period);
            product.put(KEY_PRODUCT_ID, productId);
            product.put(KEY_PRICE, price);
        } catch (JSONException e) {
            Timber.e(e.getMessage());
        }
        return product;
    }
}
