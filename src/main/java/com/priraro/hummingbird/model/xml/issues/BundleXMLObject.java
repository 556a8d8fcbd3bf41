/*
 * Holds one bundle element's id, file path, publication date and type as strings from the XML, and
 * parses the date through FileUtils.parseDate only when it is read.
 */
package com.priraro.hummingbird.model.xml.issues;

import com.priraro.hummingbird.utils.FileUtils;

import java.util.Calendar;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(name = "bundle", strict = false)
public class BundleXMLObject {

    @Element(name = "bundle_id", required = false)
    private String bundleId;

    @Element(name = "file_path", required = false)
    private String filePath;

    @Element(name = "publication_date", required = false)
    private String publicationDate;

    /**
     * Bundles.getOldBundles calls equals on this value, so every bundle it converts needs a type
     * element.
     */
    @Element(name = "type", required = false)
    private String typeOfBundle;

    public String getBundleId() {
        return bundleId;
    }

    public String getFilePath() {
        return filePath;
    }

    public Calendar getPublicationDate() {
        return FileUtils.parseDate(publicationDate);
    }

    public String getTypeOfBundle() {
        return typeOfBundle;
    }

}
