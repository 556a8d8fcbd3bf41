/*
 * Maps the root manifest element: the issues wrapper, the languages block and the total issue
 * count.
 */
package com.priraro.hummingbird.model.xml.issues;

import com.priraro.hummingbird.model.xml.Languages;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(name = "manifest", strict = false)
public class IssuesListObject {

    /**
     * These elements lack required = false, so Simple XML rejects a manifest that is missing any
     * of them, and total_issues must also parse as an int.
     */
    @Element(name = "issues")
    private Issues issues;

    @Element(name = "languages")
    private Languages languages;

    @Element(name = "total_issues")
    private int total_issues;

    public Issues getIssues() {
        return issues;
    }

    public Languages getLanguages() {
        return languages;
    }

    public int getTotalIssues() {
        return total_issues;
    }
}
