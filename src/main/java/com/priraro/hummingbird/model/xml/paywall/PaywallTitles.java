/*
 * Binds one <string> element: its id and product_id attributes plus every inline <title> child,
 * which getTitles turns into a JSON object keyed by language.
 */
package com.priraro.hummingbird.model.xml.paywall;

import com.priraro.hummingbird.model.xml.Title;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root(name = "string",strict = false)
public class PaywallTitles {

    @Attribute(name = "id",required = false)
    private String paywallIDKey;

    @Attribute(name = "product_id",required = false)
    private String productIdKey;


    @ElementList(inline = true,required = false)
    private List<Title> titleList;

    public String getPaywallIDKey() {
        return paywallIDKey;
    }

    public String getProductIdKey() {
        return productIdKey;
    }

    public List<Title> getTitleList() {
        return titleList;
    }

    /**
     * Returns a JSON string that maps each title's lang to its text. For example, titles
     * en="Subscribe" and de="Abo" give {"en":"Subscribe","de":"Abo"}. A repeated lang keeps the
     * later text, and a JSONException returns null instead of partial JSON.
     */
    public String getTitles(){

        JSONObject json = new JSONObject();

        try {
            for (Title temp : getTitleList()) {
                json.put(temp.getTitleKey(), temp.getTitleValue());
            }
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }

        return json.toString();

    }
}
