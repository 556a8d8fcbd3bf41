/*
 * Binds the <welcome> element's inline <string> children and converts them into a LocalizedRubric
 * with the same mapping as the article and settings groups.
 */
package com.priraro.hummingbird.model.xml.paywall;

import java.util.List;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

import app.model.LocalizedRubric;

@Root(name = "welcome",strict = false)
public class WelcomeSubsXMLObject {

    @ElementList(entry = "string", required = false,inline = true)
    private List<PaywallTitles> listOfPaywall;

    public List<PaywallTitles> getListOfPaywall() {
        return listOfPaywall;
    }



    /**
     * Each call returns a new LocalizedRubric. Unrecognised ids are dropped, and if an id repeats,
     * the last entry's value is the one kept.
     */
    public LocalizedRubric getOldWelcomeSubscription() {

        LocalizedRubric localizedRubric = new LocalizedRubric();

        for (PaywallTitles temp : getListOfPaywall()) {

            if (temp.getPaywallIDKey().equals("paywall_title")){
                localizedRubric.setTitleJson(temp.getTitles());
            }else if (temp.getPaywallIDKey().equals("paywall_instructions")){
                localizedRubric.setSubtitleJson(temp.getTitles());
            }else if (temp.getPaywallIDKey().equals("subscription_option_1")){
                // Stores the raw product_id and the JSON of localized titles separately. For
                // example, product_id="p1" goes to setSectionJson and the titles go to
                // setSummaryJson.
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
