package billing;

/**
 * Fixed values of the payment flows.
 */
public final class BillingConstants {

    /** Path of the link the Alipay app opens the app with after a signing or payment. */
    public static final String ALIPAY_RETURN_PATH = "/alipay/return";

    /** Store products used while no paywall configuration has been loaded. */
    public static final String DEFAULT_MONTHLY_SKU = "com.priraro.hummingbird.cn.threemonth.002";
    public static final String DEFAULT_ANNUAL_SKU = "com.priraro.hummingbird.cn.oneyear.002";

    private BillingConstants() {
    }
}
