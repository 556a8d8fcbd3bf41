package billing;

import org.json.JSONObject;

/**
 * Reads the product descriptions that SubscriptionPriceCalculator builds (JSON objects) for the
 * analytics of non-Google payments.
 */
public class ProductInfoParser {

    private static final ProductInfoParser instance = new ProductInfoParser();

    public static ProductInfoParser getInstance() {
        return instance;
    }

    /** The product id, or "" when product is not a product description. */
    public String getProductId(Object product) {
        return product instanceof JSONObject ? ((JSONObject) product).optString(SubscriptionPriceCalculator.KEY_PRODUCT_ID) : "";
    }

    /** The price as it was given, or "" when there is none. */
    public Object getPrice(Object product) {
        Object price = product instanceof JSONObject ? ((JSONObject) product).opt(SubscriptionPriceCalculator.KEY_PRICE) : null;
        return price == null ? "" : price;
    }
}
