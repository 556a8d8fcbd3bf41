/*
 * Holds one ad slot's settings (name, count, subscription type, index) and two lists of Advert
 * objects, the slot's ads and an ad queue, which come from the setters or the full constructor.
 * When no subscription type was given, it is worked out later from app preferences.
 */
package app.model;

import android.text.TextUtils;

import com.priraro.hummingbird.utils.AppPreferences;

import java.io.Serializable;
import java.util.List;

public class AdSlot implements Serializable {
    private int index;
    private String subscriptionType;
    private int count;
    private List<Advert> ads;
    private List<Advert> adQueue;
    private String name;

    public AdSlot(String subscriptionType, int count, String name) {
        this.subscriptionType = subscriptionType;
        this.count = count;
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /**
     * A null or empty type is filled from the saved subscription flag and stored in the field.
     * Later calls then keep returning that value even if the preference changes.
     */
    public String getSubscriptionType() {
        if (!TextUtils.isEmpty(subscriptionType)) {
            return subscriptionType;
        }
        Boolean userSubscribed = AppPreferences.getPreferences().getBoolean("user_subscribed", false);
        if (userSubscribed) {
            subscriptionType = "subscriber";
        } else {
            subscriptionType = "non-subscriber";
        }

        return subscriptionType;
    }

    public int getCount() {
        return count;
    }

    public int getIndex() {
        return index;
    }

    public List<Advert> getAdQueue() {
        return adQueue;
    }

    public List<Advert> getAds() {
        return ads;
    }

    public void setAdQueue(List<Advert> adQueue) {
        this.adQueue = adQueue;
    }

    public void setAds(List<Advert> ads) {
        this.ads = ads;
    }

    public AdSlot(int index, String subscriptionType, int count, List<Advert> ads, List<Advert> adQueue, String name) {
        this.index = index;
        this.subscriptionType = subscriptionType;
        this.count = count;
        this.ads = ads;
        this.adQueue = adQueue;
        this.name = name;
    }
}
