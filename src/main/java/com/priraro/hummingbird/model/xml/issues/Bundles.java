/*
 * Wraps the bundles element and turns each parsed bundle into an ArticleBundle, mapping the type
 * text to a number.
 */
package com.priraro.hummingbird.model.xml.issues;

import com.priraro.hummingbird.entities.ArticleBundle;

import java.util.ArrayList;
import java.util.List;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root(name = "bundles", strict = false)
public class Bundles {

    @ElementList(entry = "bundle", inline = true, required = false)
    private List<BundleXMLObject> listOfBundles;

    public List<BundleXMLObject> getListOfBundles() {
        // Returns null, not an empty list, when no bundle entries were parsed.
        return listOfBundles;
    }

    /**
     * Needs a non-null list and a type on every bundle. The match on "article" is case sensitive,
     * so a type of "Article" maps to 0.
     */
    public List<ArticleBundle> getOldBundles(){

        List<ArticleBundle> bundlesList = new ArrayList<>();

        for(BundleXMLObject bunObj : getListOfBundles()){
            // bundle type: 1 for article bundles, 0 otherwise
            bundlesList.add(new ArticleBundle(
                    bunObj.getBundleId(),
                    bunObj.getTypeOfBundle().equals("article") ? 1 : 0,
                    bunObj.getFilePath(),
                    bunObj.getPublicationDate()
            ));
        }

        return bundlesList;
    }
}
