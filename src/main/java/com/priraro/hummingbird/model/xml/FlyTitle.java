/*
 * Simple XML model of a fly_title element, whose required lang attribute becomes the key and whose
 * optional text content becomes the value.
 */
package com.priraro.hummingbird.model.xml;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;
import org.simpleframework.xml.Text;

/**
 * Flytitle model object
 */

@Root(name = "fly_title")
public class FlyTitle {

    @Attribute(name = "lang")
    String flyTitleKey;

    @Text(required = false)
    private String flyTitleValue;

    public String getFlyTitleKey() {
        return flyTitleKey;
    }

    public String getFlyTitleValue() {
        return flyTitleValue;
    }

}
