/*
 * Wraps the sections element and turns each section into a Section entity for one issue.
 */
package com.priraro.hummingbird.model.xml.issues;

import com.priraro.hummingbird.entities.Section;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root(name = "sections", strict = false)
public class Sections {

    @ElementList(entry="section", inline = true, required = false)
    private List<SectionXMLObject> listOfSections;

    public List<SectionXMLObject> getListOfSections() {
        // Returns a fresh empty list when no section entries were parsed, so getOldSections yields
        // an empty list too.
        return listOfSections !=null ? listOfSections : new ArrayList<>();
    }

    /**
     * Every Section gets the same issueId and lastModifiedDate plus its own titles JSON, with a
     * null and a fixed -1 passed in the slots between. Nested articles are not converted here.
     */
    public List<Section> getOldSections(String issueId, Calendar lastModifiedDate){
        List<Section> sectionList = new ArrayList<>();

        for (SectionXMLObject sectonXMLObj : getListOfSections()){
            sectionList.add(new Section(
                    issueId,
                    sectonXMLObj.getTitles(),
                    null,
                    -1,
                    lastModifiedDate));
        }
        return sectionList;
    }
}
