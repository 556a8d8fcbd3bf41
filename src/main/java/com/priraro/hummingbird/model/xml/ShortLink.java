/*
 * Simple XML model of a shortlink element. The required lang and alt_lang attributes give the key
 * and the alternative key, and the optional text content gives the value.
 */
package com.priraro.hummingbird.model.xml;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;
import org.simpleframework.xml.Text;

/**
 * Shortlink model object
 */

@Root(name = "shortlink")
public class ShortLink {

    @Attribute(name = "lang")
    String shortLinkKey;

    @Attribute(name = "alt_lang")
    String shortLinkAltKey;

    @Text(required = false)
    private String shortLinkValue;

    public String getShortLinkAltKey() {
        return shortLinkAltKey;
    }

    public String getShortLinkKey() {
        return shortLinkKey;
    }

    public String getShortLinkValue() {
        return shortLinkValue;
    }
}
