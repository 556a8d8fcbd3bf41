/*
 * Simple XML model of a type element, where both the lang attribute and the text content are
 * required, as key and value.
 */
package com.priraro.hummingbird.model.xml;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;
import org.simpleframework.xml.Text;

/**
 * Type model object
 */

@Root(name = "type")
public class Type {

    @Attribute(name = "lang")
    private String typeKey;

    @Text
    private String typeValue;

    public String getTypeKey() {
        return typeKey;
    }

    public String getTypeValue() {
        return typeValue;
    }

}
