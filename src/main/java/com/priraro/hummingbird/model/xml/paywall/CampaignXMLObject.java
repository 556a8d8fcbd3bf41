/*
 * Holds the optional description and id text of a <campaign> element nested in <trigger>. An
 * absent element leaves its field null, and extra children are ignored.
 */
package com.priraro.hummingbird.model.xml.paywall;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(name = "campaign", strict = false)
public class CampaignXMLObject {

    @Element(required = false, name = "campaign_description")
    private String campaign_description;

    @Element(required = false, name = "campaign_id")
    private String campaign_id;


    public String getCampaign_description() {
        return campaign_description;
    }

    public String getCampaign_id() {
        return campaign_id;
    }
}
