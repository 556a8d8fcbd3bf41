/*
 * Parses a paywall XML string with Simple XML's Persister into SubscriptionProducts, builds a
 * SubscriptionConfig from its welcome, article and settings parts, and checks what each screen's
 * plans expose. The welcome part becomes the primary plans, the article part the article config,
 * and the settings part the secondary plans. Titles and option texts are looked up by a language
 * index: 0 gives en_GB, 1 gives zh_CN and 2 gives zh_TW in the checks below. A translation the XML
 * lacks reads as an empty string.
 */
package app.config;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.priraro.hummingbird.model.xml.paywall.SubscriptionProducts;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.simpleframework.xml.core.Persister;

@RunWith(RobolectricTestRunner.class)
public class SubscriptionConfigTest {

    /**
     * Each screen's block holds string elements keyed by id, with one title per lang.
     * subscription_option_1 and subscription_option_2 carry the product ids read back as the
     * monthly and annual SKUs. The article block has no en_GB text for option 1 and the settings
     * block has no login button, and the empty-string checks rely on both gaps.
     */
    private static final String PAYWALL_XML = "<app_strings>"
            + "<last_modified>2026-12-01 10:00:00</last_modified><tracking_id>winter</tracking_id><display>Yearly</display>"
            + "<welcome>"
            + "<string id=\"paywall_title\"><title lang=\"en_GB\">Welcome</title><title lang=\"zh_CN\">欢迎</title></string>"
            + "<string id=\"subscription_option_1\" product_id=\"sku.threemonth\"><title lang=\"en_GB\">{price} / 3 months</title></string>"
            + "<string id=\"subscription_option_2\" product_id=\"sku.oneyear\"><title lang=\"en_GB\">{price} / year</title></string>"
            + "</welcome>"
            + "<article>"
            + "<string id=\"paywall_title\"><title lang=\"en_GB\">Keep reading</title><title lang=\"zh_CN\">继续阅读</title></string>"
            + "<string id=\"subscription_option_1\" product_id=\"sku.threemonth\"><title lang=\"zh_CN\">{price} / 3个月</title></string>"
            + "<string id=\"subscription_option_2\" product_id=\"sku.article.oneyear\"><title lang=\"en_GB\">{price} / year</title></string>"
            + "<string id=\"login_existing_button\"><title lang=\"en_GB\">Log in</title></string>"
            + "</article>"
            + "<settings>"
            + "<string id=\"cancel_button\"><title lang=\"en_GB\">Not now</title><title lang=\"zh_TW\">稍後</title></string>"
            + "</settings>"
            + "</app_strings>";

    @Test
    public void paywallXmlGivesEachScreenItsProductsAndTexts() throws Exception {
        // Persister.read builds the model straight from the string. The XML gives no start or end
        // date.
        SubscriptionProducts products = new Persister().read(SubscriptionProducts.class, PAYWALL_XML);
        // Built as ApiClient.fetchPaywallConfig builds it.
        SubscriptionConfig config = new SubscriptionConfig(null,
                products.getWelcomeSubscription().getOldWelcomeSubscription(),
                products.getArticleSubscription().getOldArticlesSubscription(),
                products.getSettingSubscription().getOldSettingSubscription(),
                products.getStart_date(), products.getEnd_date(), products.getLast_modified(),
                products.getTracking_id(), products.getDisplay());

        // The welcome block feeds the primary plans, and option 1's product id is read as the
        // monthly SKU.
        assertEquals("sku.threemonth", config.getPrimaryPlans().getMonthlySku());
        assertEquals("Welcome", config.getPrimaryPlans().getTitle(0));
        // The option text keeps a {price} placeholder for the caller to fill. Index 0 gives the
        // en_GB line, shown here with a price put in.
        assertEquals("£10 / 3 months", config.getPrimaryPlans().getMonthlyText(0).replace("{price}", "£10"));
        // Index 1 selects the zh_CN title of the article block, not the welcome one.
        assertEquals("继续阅读", config.getArticleConfig().getTitle(1));
        assertEquals("¥60 / 3个月", config.getArticleConfig().getMonthlyText(1).replace("{price}", "¥60"));
        // The article screen's annual product differs from the welcome one, so each screen reads
        // its SKUs from its own block.
        assertEquals("sku.article.oneyear", config.getArticleConfig().getAnnualSku());
        // A text the XML does not give for the language reads as empty.
        assertEquals("", config.getArticleConfig().getMonthlyText(0));
        // Index 2 selects the zh_TW cancel text from the settings block.
        assertEquals("稍後", config.getSecondaryPlans().getCancelText(2));
        // Settings has no login_existing_button, so its login text is empty for any language.
        assertEquals("", config.getSecondaryPlans().getLoginText(1));
        // Every product any paywall offers, once each, for the billing client.
        assertArrayEquals(new String[]{"sku.threemonth", "sku.oneyear", "sku.article.oneyear"}, config.getSkus());
        // display, last_modified and tracking_id pass through unchanged as the visible plans, the
        // config date and the tracking id.
        assertEquals("Yearly", config.getVisiblePlans());
        assertEquals("2026-12-01 10:00:00", config.getConfigDate());
        assertEquals("winter", config.getTrackingId());
    }
}
