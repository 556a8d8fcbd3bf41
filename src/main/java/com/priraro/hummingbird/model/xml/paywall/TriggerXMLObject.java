/*
 * Binds the <trigger> element: an optional type string and an optional nested <campaign>. Either
 * getter returns null when its element is absent.
 */
package com.priraro.hummingbird.model.xml.paywall;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(name = "trigger", strict = false)
public class TriggerXMLObject {

    @Element(required = false, name = "campaign")
    private CampaignXMLObject campaign;

    @Element(required = false, name = "type")
    private String type;

    public CampaignXMLObject getCampaign() {
        return campaign;
    }

    public String getType() {
        return type;
    }
}
