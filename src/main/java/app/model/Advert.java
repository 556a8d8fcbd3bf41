/*
 * Models one advert row. fromCursor reads each column of a database row into the full constructor,
 * which also parses the fixed-position JSON text into a list of section entries. equals and
 * hashCode use only adId and adcmId, so adverts rebuilt by different queries compare equal. The
 * remaining fields are plain values with getters and setters.
 */
package app.model;

import android.database.Cursor;
import android.text.TextUtils;

import com.priraro.hummingbird.TEBApplication;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

public class Advert extends BaseContent implements Serializable {
    private String adId;
    private String modified;
    private String advertiser;
    private String campaign;
    private boolean randomPosition;
    private boolean premiumPosition;
    private String tags;
    private String fixedPosition;
    private String selfUrl;
    private String interactiveUrl;
    private int adcmId;
    private String localPath;
    private int order;
    /**
     * Filled by parseSections from the fixed-position JSON. After construction it is never null
     * but may be empty.
     */
    private ArrayList<IdTitle> sections;
    private boolean downloaded;

    public Advert(String adId, String modified, String advertiser, String campaign, boolean randomPosition, boolean premiumPosition, String tags, String fixedPosition, String selfUrl, String interactiveUrl, int adcmId, String localPath, int order, boolean downloaded) {
        this.adId = adId;
        this.modified = modified;
        this.advertiser = advertiser;
        this.campaign = campaign;
        this.randomPosition = randomPosition;
        this.premiumPosition = premiumPosition;
        this.tags = tags;
        this.fixedPosition = fixedPosition;
        this.selfUrl = selfUrl;
        this.interactiveUrl = interactiveUrl;
        this.localPath = localPath;
        this.adcmId = adcmId;
        // The sections list is derived from fixedPosition only here. setFixedPosition changes just
        // the raw string, so parseSections must be called again to keep the two in step.
        this.parseSections(fixedPosition);
        this.order = order;
        this.downloaded = downloaded;
    }

    /**
     * Expects the cursor to be positioned on a row already. getColumnIndexOrThrow throws
     * IllegalArgumentException when a listed column is missing, so the query must select all
     * fourteen columns read here.
     */
    public static Advert fromCursor(Cursor cursor) {
        String adId = cursor.getString(cursor.getColumnIndexOrThrow("ad_id"));
        String modified = cursor.getString(cursor.getColumnIndexOrThrow("ad_modified"));
        String advertiser = cursor.getString(cursor.getColumnIndexOrThrow("ad_advertiser"));
        String campaign = cursor.getString(cursor.getColumnIndexOrThrow("ad_campaign"));
        // Flags are stored as integers and only 1 counts as true, so any other stored value reads
        // as false.
        boolean randomPosition = cursor.getInt(cursor.getColumnIndexOrThrow("ad_randompos")) == 1;
        boolean premiumPosition = cursor.getInt(cursor.getColumnIndexOrThrow("ad_premiumpos")) == 1;
        String tags = cursor.getString(cursor.getColumnIndexOrThrow("ad_tags"));
        String fixedPosition = cursor.getString(cursor.getColumnIndexOrThrow("ad_fixedposition"));
        String selfUrl = cursor.getString(cursor.getColumnIndexOrThrow("ad_self_url"));
        String interactiveUrl = cursor.getString(cursor.getColumnIndexOrThrow("ad_interactive_url"));
        int adcmId = cursor.getInt(cursor.getColumnIndexOrThrow("adcm_id"));
        String localPath = cursor.getString(cursor.getColumnIndexOrThrow("ad_local_path"));
        int order = cursor.getInt(cursor.getColumnIndexOrThrow("ad_order"));
        // The downloaded state is true only when the stored value equals the application's
        // AD_DOWNLOADED constant.
        boolean downloaded = cursor.getInt(cursor.getColumnIndexOrThrow("ad_downloaded")) == TEBApplication.AD_DOWNLOADED;

        return new Advert(adId, modified, advertiser, campaign, randomPosition, premiumPosition, tags, fixedPosition, selfUrl, interactiveUrl, adcmId, localPath, order, downloaded);
    }

    /**
     * Two adverts are equal when their ad id and content manifest id match, as the rows the
     * advert queries build again from the database are.
     */
    @Override
    public boolean equals(Object object) {
        if (!(object instanceof Advert)) {
            return false;
        }
        Advert advert = (Advert) object;
        return TextUtils.equals(adId, advert.adId) && adcmId == advert.adcmId;
    }

    @Override
    public int hashCode() {
        // Uses the same two fields as equals, so equal adverts hash alike. For adId "a" (hash 97)
        // and adcmId 5 the result is 97 * 31 + 5 = 3012, and a null adId counts as 0.
        return (adId == null ? 0 : adId.hashCode()) * 31 + adcmId;
    }

    public String getInteractiveUrl() {
        return interactiveUrl;
    }

    public String getSelfUrl() {
        return selfUrl;
    }

    public int getAdcmId() {
        return adcmId;
    }

    public String getAdvertiser() {
        return advertiser;
    }

    public String getCampaign() {
        return campaign;
    }

    public String getAdId() {
        return adId;
    }

    public ArrayList<IdTitle> getSections() {
        return sections;
    }

    public String getLocalPath() {
        return localPath;
    }

    public String getModified() {
        return modified;
    }

    public int getOrder() {
        return order;
    }

    public String getFixedPosition() {
        return fixedPosition;
    }

    public boolean isDownloaded() {
        return downloaded;
    }

    public boolean isPremiumPosition() {
        return premiumPosition;
    }

    public boolean isRandomPosition() {
        return randomPosition;
    }

    public void setDownloaded(boolean downloaded) {
        this.downloaded = downloaded;
    }

    public void setInteractiveUrl(String interactiveUrl) {
        this.interactiveUrl = interactiveUrl;
    }

    public void setSelfUrl(String selfUrl) {
        this.selfUrl = selfUrl;
    }

    public void setAdvertiser(String advertiser) {
        this.advertiser = advertiser;
    }

    public void setCampaign(String campaign) {
        this.campaign = campaign;
    }

    /**
     * Expects a JSON array of objects, each with an integer "position" and a string "section". For
     * example, [{"position":2,"section":"News"}] gives one IdTitle(2, "News"). Any earlier list is
     * replaced, and null or empty input leaves the list empty.
     */
    public void parseSections(String strSections) {

        sections = new ArrayList<>();
        try {

            if (!TextUtils.isEmpty(strSections)) {
                JSONArray sectionsObject = new JSONArray(strSections);
                for (int i = 0; i < sectionsObject.length(); i++) {
                    IdTitle idTitle = new IdTitle(sectionsObject.getJSONObject(i).getInt("position"), sectionsObject.getJSONObject(i).getString("section"));
                    sections.add(idTitle);
                }

            }

        } catch (JSONException e) {

            // Malformed JSON or a missing key stops parsing at that element. Entries added before
            // it stay in the list, and the error is printed rather than thrown.
            e.printStackTrace();
        }
    }

    public void setModified(String modified) {
        this.modified = modified;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    public void setPremiumPosition(boolean premiumPosition) {
        this.premiumPosition = premiumPosition;
    }

    public void setRandomPosition(boolean randomPosition) {
        this.randomPosition = randomPosition;
    }

    public void setFixedPosition(String fixedPosition) {
        this.fixedPosition = fixedPosition;
    }
}
