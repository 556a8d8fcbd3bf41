/*
 * Binds the <article> element's inline <string> children to PaywallTitles and folds them into a
 * LocalizedRubric keyed by their id attribute. Child elements other than <string> are skipped
 * because the root is non-strict.
 */
package com.priraro.hummingbird.model.xml.paywall;

import java.util.List;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

import app.model.LocalizedRubric;

@Root(name = "article", strict = false)
public class ArticleSubsXMLObject {


    @ElementList(entry = "string", required = false,inline = true)
    private List<PaywallTitles> listOfPaywall;


    public List<PaywallTitles> getListOfPaywall() {
        return listOfPaywall;
    }

    /**
     * Builds a fresh LocalizedRubric on each call from six known ids. Any other id is ignored, and
     * a repeated id leaves the value of its last entry, because each match overwrites the earlier
     * one.
     */
    public LocalizedRubric getOldArticlesSubscription() {

        LocalizedRubric localizedRubric = new LocalizedRubric();

        for (PaywallTitles temp : getListOfPaywall()) {

            if (temp.getPaywallIDKey().equals("paywall_title")){
                localizedRubric.setTitleJson(temp.getTitles());
            }else if (temp.getPaywallIDKey().equals("paywall_instructions")){
                localizedRubric.setSubtitleJson(temp.getTitles());
            }else if (temp.getPaywallIDKey().equals("subscription_option_1")){
                // For option ids, the product_id attribute is stored raw rather than as JSON, and
                // the localized titles go into the second setter. For example, product_id="p1"
                // stores p1 through setSectionJson and the title JSON through setSummaryJson.
                localizedRubric.setSectionJson(temp.getProductIdKey());
                localizedRubric.setSummaryJson(temp.getTitles());
            }else if (temp.getPaywallIDKey().equals("subscription_option_2")){
                localizedRubric.setTimeJson(temp.getProductIdKey());
                localizedRubric.setDescriptionJson(temp.getTitles());
            }else if (temp.getPaywallIDKey().equals("login_existing_button")){
                localizedRubric.setAuthorJson(temp.getTitles());
            }else if (temp.getPaywallIDKey().equals("cancel_button")){
                localizedRubric.setColorJson(temp.getTitles());
            }
        }


        return localizedRubric;
    }
}
