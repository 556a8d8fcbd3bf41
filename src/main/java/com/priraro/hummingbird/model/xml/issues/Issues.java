/*
 * Wraps the issues element and collects each issue child into a list.
 */
package com.priraro.hummingbird.model.xml.issues;

import java.util.List;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root(name = "issues", strict = false)
public class Issues {

    @ElementList(entry = "issue", inline = true, required = false)
    private List<IssueXmlObject> listOfIssues;

    /**
     * Returns null, not an empty list, when the element has no issue children.
     */
    public List<IssueXmlObject> getListOfIssues() {
        return listOfIssues;
    }
}
