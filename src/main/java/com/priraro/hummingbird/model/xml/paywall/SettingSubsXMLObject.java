/*
 * Binds the <settings> element's inline <string> children and turns them into a LocalizedRubric
 * with the same id-to-setter mapping used for the article and welcome groups. Other child elements
 * are skipped because the root is non-strict.
 */
package com.priraro.hummingbird.model.xml.paywall;

import java.util.List;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

import app.model.LocalizedRubric;

@Root(name = "settings", strict = false)
public class SettingSubsXMLObject {


    @ElementList(entry = "string", required = false,inline = true)
    private List<PaywallTitles> listOfPaywall;


    public List<PaywallTitles> getListOfPaywall() {
        return listOfPaywall;
    }


    /**
     * Creates a new LocalizedRubric per call and fills it from the six recognised ids only. When
     * an id appears twice, the later entry overwrites the earlier value.
     */
    public LocalizedRubric getOldSettingSubscription() {

        LocalizedRubric localizedRubric = new LocalizedRubric();

        for (PaywallTitles temp : getListOfPaywall()) {

            if (temp.getPaywallIDKey().equals("paywall_title")){
                localizedRubric.setTitleJson(temp.getTitles());
            }else if (temp.getPaywallIDKey().equals("paywall_instructions")){
                localizedRubric.setSubtitleJson(temp.getTitles());
            }else if (temp.getPaywallIDKey().equals("subscription_option_1")){
                // Option entries split in two: the raw product_id goes to the first setter and the
                // language-keyed title JSON goes to the second. For example, option 2 with
                // product_id="p2" stores p2 via setTimeJson.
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
