/*
 * Holds app settings read from an XML document whose root element is config, with Simple XML
 * binding each child element to one field by name. Every element is optional, so an absent one
 * leaves its String field null and launchPeriod false. strict = false makes the parser skip
 * elements the class does not declare.
 */
package app.model;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@SuppressWarnings("unused")
@Root(name = "config", strict = false)
public class RemoteConfig {

    @Element(name = "issues_url", required = false)
    private String issuesUrl;

    @Element(name = "api_url", required = false)
    private String apiUrl;

    /**
     * Kept as the element's text; nothing in this class converts it to a number.
     */
    @Element(name = "free_trial_months", required = false)
    private String freeTrialMonths;

    @Element(name = "paywall_configuration_url", required = false)
    private String paywallConfigUrl;

    @Element(name = "asset_path", required = false)
    private String assetBaseUrl;

    @Element(name = "image_base_path", required = false)
    private String imageBaseUrl;

    @Element(name = "share_link_path", required = false)
    private String shareArticleBaseUrl;

    @Element(name = "faq_url", required = false)
    private String faqUrl;

    /**
     * Bound to a primitive boolean, so the element's text is read as true or false, and an absent
     * element leaves it false.
     */
    @Element(name = "launch_period", required = false)
    private boolean launchPeriod;

    @Element(name = "free_issue", required = false)
    private String freeIssue;

    @Element(name = "ad_url", required = false)
    private String adUrl;

    @Element(name = "sponsor_logo_url", required = false)
    private String sponsorLogoUrl;

    /**
     * The XML element is named labels, while both the field and its getter use
     * payWallConfigLabels.
     */
    @Element(name = "labels", required = false)
    private String payWallConfigLabels;

    public String getAdUrl() {
        return adUrl;
    }

    public String getApiUrl() {
        return apiUrl;
    }

    public String getAssetBaseUrl() {
        return assetBaseUrl;
    }

    public String getFaqUrl() {
        return faqUrl;
    }

    public String getFreeIssue() {
        return freeIssue;
    }

    public String getFreeTrialMonths() {
        return freeTrialMonths;
    }

    public String getPayWallConfigLabels() {
        return payWallConfigLabels;
    }

    public String getPaywallConfigUrl() {
        return paywallConfigUrl;
    }

    public String getShareArticleBaseUrl() {
        return shareArticleBaseUrl;
    }

    public String getSponsorLogoUrl() {
        return sponsorLogoUrl;
    }

    public boolean isLaunchPeriod() {
        return launchPeriod;
    }
}
