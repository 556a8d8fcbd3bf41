/*
 * Root binding for the <app_strings> document. It holds the article, settings and welcome string
 * groups, a trigger with its campaign, and plain-text display, date and tracking fields. Every
 * element is optional and unknown elements are skipped, so any getter may return null when the
 * feed omits that element. The date and last_modified values stay raw strings, and nothing here
 * parses or compares them. Callers reach localized text through a group getter and then call that
 * group's getOld method.
 */
package com.priraro.hummingbird.model.xml.paywall;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(name = "app_strings", strict = false)
public class SubscriptionProducts {


    @Element(required = false, name = "article")
    private ArticleSubsXMLObject articleSubscription;


    @Element(required = false, name = "display")
    private String display;


    @Element(required = false, name = "end_date")
    private String end_date;


    @Element(required = false, name = "last_modified")
    private String last_modified;


    @Element(required = false, name = "settings")
    private SettingSubsXMLObject settingSubscription;


    @Element(required = false, name = "start_date")
    private String start_date;


    @Element(required = false, name = "tracking_id")
    private String tracking_id;


    @Element(required = false, name = "trigger")
    private TriggerXMLObject trigger;


    @Element(required = false, name = "welcome")
    private WelcomeSubsXMLObject welcomeSubscription;


    public ArticleSubsXMLObject getArticleSubscription() {
        return articleSubscription;
    }

    public String getDisplay() {
        return display;
    }

    public String getEnd_date() {
        return end_date;
    }

    public String getLast_modified() {
        return last_modified;
    }

    public SettingSubsXMLObject getSettingSubscription() {
        return settingSubscription;
    }

    public String getStart_date() {
        return start_date;
    }

    public String getTracking_id() {
        return tracking_id;
    }

    public TriggerXMLObject getTrigger() {
        return trigger;
    }

    public WelcomeSubsXMLObject getWelcomeSubscription() {
        return welcomeSubscription;
    }
}
