/*
 * Maps one <title> element so that its optional lang attribute becomes the key and its text
 * becomes the value, which PaywallTitles.getTitles pairs into a JSON object.
 */
package com.priraro.hummingbird.model.xml;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;
import org.simpleframework.xml.Text;

@Root(name = "title")
public class Title {

    @Attribute(name = "lang", required = false)
    String titleKey ;
    @Text(required = false)
    private String titleValue;


    public String getTitleKey() {
        return titleKey;
    }

    public String getTitleValue() {
        return titleValue;
    }


}
