package app.config;

import java.util.LinkedHashSet;
import java.util.Set;

import android.text.TextUtils;

import app.model.LocalizedRubric;

/**
 * The paywall configuration read from the server's app_strings XML (ApiClient.fetchPaywallConfig).
 * It holds one Paywall per screen: the primary plans for the first-launch (welcome) paywall, the
 * secondary plans for the default (settings) paywall, and the article config for the paywall
 * under an article. Each Paywall carries the two store products (the three-month plan, called
 * monthly in the app, and the annual plan) and the localized texts around them.
 */
public class SubscriptionConfig {

    private final Paywall primaryPlans;
    private final Paywall articleConfig;
    private final Paywall secondaryPlans;
    private final String configDate;
    private final String trackingId;
    private final String visiblePlans;
    private String firebaseToken;

    /**
     * startDate and endDate come with the XML but nothing in the app reads them. configDate is the
     * XML's last_modified; display names the plans to show ("Quarterly", "Yearly" or "All").
     */
    public SubscriptionConfig(String firebaseToken, LocalizedRubric welcome, LocalizedRubric article,
                              LocalizedRubric settings, String startDate, String endDate,
                              String configDate, String trackingId, String display) {
        this.firebaseToken = firebaseToken;
        this.primaryPlans = welcome == null ? null : new Paywall(welcome);
        this.articleConfig = article == null ? null : new Paywall(article);
        this.secondaryPlans = settings == null ? null : new Paywall(settings);
        this.configDate = configDate;
        this.trackingId = trackingId;
        this.visiblePlans = display;
    }

    /** The first-launch (welcome) paywall. */
    public Paywall getPrimaryPlans() {
        return primaryPlans;
    }

    /** The default paywall, as the settings screen opens it. */
    public Paywall getSecondaryPlans() {
        return secondaryPlans;
    }

    /** The paywall under an article. */
    public Paywall getArticleConfig() {
        return articleConfig;
    }

    /**
     * Every store product the paywalls offer, monthly before annual, without repeats; null when
     * the configuration names none.
     */
    public String[] getSkus() {
        Set<String> skus = new LinkedHashSet<>();
        for (Paywall paywall : new Paywall[]{primaryPlans, secondaryPlans, articleConfig}) {
            if (paywall != null) {
                if (!TextUtils.isEmpty(paywall.getMonthlySku())) {
                    skus.add(paywall.getMonthlySku());
                }
                if (!TextUtils.isEmpty(paywall.getAnnualSku())) {
                    skus.add(paywall.getAnnualSku());
                }
            }
        }
        return skus.isEmpty() ? null : skus.toArray(new String[0]);
    }

    public String getConfigDate() {
        return configDate;
    }

    public String getTrackingId() {
        return trackingId;
    }

    public String getVisiblePlans() {
        return visiblePlans;
    }

    public void setFirebaseToken(String firebaseToken) {
        this.firebaseToken = firebaseToken;
    }

    /**
     * One screen's paywall. Texts are looked up by language index (0 English, 1 simplified
     * Chinese, 2 traditional Chinese); a text missing (for that language) reads as "". The plan
     * texts may hold "{price}", which the screens replace with the store price.
     */
    public static class Paywall {

        private final LocalizedRubric rubric;

        Paywall(LocalizedRubric rubric) {
            this.rubric = rubric;
        }

        /** The store product id of subscription_option_1, the three-month plan. */
        public String getMonthlySku() {
            return rubric.getSectionJson();
        }

        /** The store product id of subscription_option_2, the annual plan. */
        public String getAnnualSku() {
            return rubric.getTimeJson();
        }

        public String getTitle(int language) {
            return rubric.getTitleJson() == null ? "" : orEmpty(rubric.getLocalizedTitle(language));
        }

        public String getSubtitle(int language) {
            return rubric.getSubtitleJson() == null ? "" : orEmpty(rubric.getLocalizedSubtitle(language));
        }

        public String getMonthlyText(int language) {
            return rubric.getSummaryJson() == null ? "" : orEmpty(rubric.getLocalizedSummary(language));
        }

        public String getAnnualText(int language) {
            return rubric.getDescriptionJson() == null ? "" : orEmpty(rubric.getLocalizedDescription(language));
        }

        public String getLoginText(int language) {
            return rubric.getAuthorJson() == null ? "" : orEmpty(rubric.getLocalizedAuthor(language));
        }

        public String getCancelText(int language) {
            return rubric.getColorJson() == null ? "" : orEmpty(rubric.getLocalizedColor(language));
        }

        private static String orEmpty(String text) {
            return text == null ? "" : text;
        }
    }
}
