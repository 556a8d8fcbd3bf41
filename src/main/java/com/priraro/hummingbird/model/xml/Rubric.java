/*
 * Simple XML model of a rubric element, mapping its required lang attribute to the key and its
 * optional text to the value.
 */
package com.priraro.hummingbird.model.xml;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;
import org.simpleframework.xml.Text;

/**
 * Rubric model object
 */

@Root(name = "rubric")
public class Rubric {

    @Attribute(name = "lang")
    String rubricKey;

    @Text(required = false)
    private String rubricValue;

    public String getRubricKey() {
        return rubricKey;
    }

    public String getRubricValue() {
        return rubricValue;
    }

}
