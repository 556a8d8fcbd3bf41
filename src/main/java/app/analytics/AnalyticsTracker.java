/*
 * Sends app analytics events and screen views to the Tealium library instance named main. A caller
 * gets the single tracker from getInstance and calls initializeTracking once with the Application.
 * That call builds the main instance with a listener that turns on cookies for the WebViews
 * Tealium creates. After that, each public track method starts an AsyncTask on TEBApplication's
 * network executor. In the background it clears the shared eventData map, replaces it with the map
 * EventBuilder.instance.build returns (sometimes adding a playback-speed entry), and hands it
 * either to trackEvent under a fixed event name or to trackView under one shared view name.
 * Several methods build content strings by lowercasing, removing commas and turning spaces into
 * underscores.
 */
package app.analytics;

import android.annotation.SuppressLint;
import android.app.Application;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.WebView;

import app.model.Advert;
import app.model.Article;

import com.priraro.hummingbird.TEBApplication;
import com.priraro.hummingbird.utils.AppUtils;
import com.tealium.internal.listeners.WebViewCreatedListener;
import com.tealium.library.Tealium;

import java.util.HashMap;
import java.util.concurrent.TimeUnit;

/**
 * The only instance state is the eventData reference. The private constructor makes getInstance
 * the sole way to obtain an object, so every caller shares that one map reference.
 */
public final class AnalyticsTracker {
    static {
        // Runs once, when the class is first initialised, for example on the first getInstance
        // call or the first read of freeIssueOffer.
        Log.i("TagBridge", " --- START --- ");
        // Java runs static initialisers in textual order, so this assignment happens before the
        // declaration below is reached. That declaration has no initializer, so the value
        // survives. Adding "= something" to the declaration would overwrite what is set here.
        freeIssueOffer = "free_issue_offer";
    }

    /**
     * Public and non-final, so any code can read or reassign it. In this class it is only set by
     * the static block above.
     */
    public static String freeIssueOffer;
    /**
     * Stays null until the first getInstance call creates the tracker. Nothing resets it, so the
     * object lives as long as the class.
     */
    private static AnalyticsTracker instance = null;
    /**
     * Holds the map the next send reads. Every track task replaces this reference with the map
     * build returns before sending, so this initial empty map is only ever cleared, never sent.
     */
    private HashMap<String, Object> eventData = new HashMap<>();

    /**
     * Private so that instances come only from getInstance.
     */
    private AnalyticsTracker() {
    }

    /**
     * Looks up the instance named main on every call rather than caching it, so it works as soon
     * as initializeTracking has created that instance. If the lookup yields null, for example when
     * tracking happens before initialisation, the event is dropped with no error, log or retry.
     */
    private void sendEvent(String eventName) {
        Tealium tealiumInstance = Tealium.getInstance("main");
        if (tealiumInstance != null) {
            // Sends whatever map eventData points to at this moment, which is the map the calling
            // task has just assigned.
            tealiumInstance.trackEvent(eventName, this.eventData);
        }
    }

    /**
     * Empties the map eventData currently refers to. Callers reassign the reference right after,
     * so this clears the map left from the previous event, not the one about to be sent.
     */
    private void clearEventData() {
        this.eventData.clear();
    }

    // Enables cookies, including third-party and file-scheme ones, on every WebView Tealium creates.
    private static WebViewCreatedListener createCookieListener() {
        // Only builds the listener. It has no effect until initializeTracking adds it to the
        // Tealium config and Tealium later creates a WebView and calls onWebViewCreated.
        WebViewCreatedListener cookieLister = new WebViewCreatedListener() {
            @Override
            public void onWebViewCreated(WebView view) {
                // CookieManager.getInstance returns the process-wide manager, so setAcceptCookie
                // applies to all WebViews in the app, not just the one passed in.
                CookieManager cm = CookieManager.getInstance();
                cm.setAcceptCookie(true);
                // setAcceptThirdPartyCookies exists only from API level 21 and is set per WebView.
                // Older devices skip it and keep their default third-party behaviour.
                if (Build.VERSION.SDK_INT >= 21) {
                    cm.setAcceptThirdPartyCookies(view, true);
                }
                // setAcceptFileSchemeCookies is static and app-wide; the API level 12 guard keeps
                // the call off releases that lack it.
                if (Build.VERSION.SDK_INT >= 12) {
                    CookieManager.setAcceptFileSchemeCookies(true);
                }
                // Concatenates the WebView's toString into the debug log, so each creation logs
                // one line.
                Log.d("TealiumHelper", "WebView " + view + " created and cookies enabled.");
            }
        };
        return cookieLister;
    }

    /**
     * The first call creates the tracker and later calls return the same object. Because eventData
     * lives on this object, all callers write to the same map reference.
     */
    public static AnalyticsTracker getInstance() {
        if (instance == null) {
            instance = new AnalyticsTracker();
        }
        return instance;
    }

    /**
     * Like sendEvent, but uses trackView with the single fixed name
     * screen.load.auto.dataLayer.load for every screen. Screens differ only in the eventData
     * contents, chosen mainly by the type passed first to build. If no main instance exists,
     * nothing is sent.
     */
    private void trackScreenView() {
        Tealium tealiumInstance = Tealium.getInstance("main");
        if (tealiumInstance != null) {
            tealiumInstance.trackView("screen.load.auto.dataLayer.load", this.eventData);
        }
    }

    /**
     * All track methods follow this pattern. The work runs in doInBackground on the executor from
     * getNetworkExecutor(), so the call returns at once and the device ID lookup and sending stay
     * off the caller's thread. Inside, each clears, rebuilds eventData, then sends.
     */
    public void trackArticleScreen(final Context context, final String articleLanguage) {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                AnalyticsTracker.this.clearEventData();
                // No article object is passed (fourth argument null). articleLanguage goes in the
                // eleventh position, where event methods put their content string. The third
                // argument is "0", as in the other screen methods that pass it.
                AnalyticsTracker.this.eventData = EventBuilder.instance.build(EventBuilder.instance.getArticleType(), null, "0", null, TEBApplication.getInstance().getDeviceId(context, false), "", null, "", "", "", articleLanguage, "", "", "");
                AnalyticsTracker.this.trackScreenView();
                return null;
            }
        }.executeOnExecutor(TEBApplication.getInstance().getNetworkExecutor(), new Void[0]);
    }

    public void trackNotebookLanguageFilter(final Context context, final String notebookLanguage) {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                AnalyticsTracker.this.clearEventData();
                // The chosen language goes sixth, unchanged. The eleventh and twelfth positions
                // hold the same notebook|highlights and notebook pair as
                // trackNotebookHighlightOpen, so only the type, the language and the event name
                // set the two apart.
                AnalyticsTracker.this.eventData = EventBuilder.instance.build(EventBuilder.instance.getNotebookLanguageFilterType(), null, "", null, TEBApplication.getInstance().getDeviceId(context, false), notebookLanguage, null, "", "", "", "notebook|highlights", "notebook", "", "");
                // Sent as an event, not a screen view, even though it follows a notebook screen.
                AnalyticsTracker.this.sendEvent("filter.interact.manual.click.notebookLanguage");
                return null;
            }
        }.executeOnExecutor(TEBApplication.getInstance().getNetworkExecutor(), new Void[0]);
    }

    public void trackNotebookScreen(final Context context, final String notebookLanguage) {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                AnalyticsTracker.this.clearEventData();
                // Same arguments as trackArticleScreen except the type, so the notebook language
                // also lands eleventh, unchanged.
                AnalyticsTracker.this.eventData = EventBuilder.instance.build(EventBuilder.instance.getNotebookScreenType(), null, "0", null, TEBApplication.getInstance().getDeviceId(context, false), "", null, "", "", "", notebookLanguage, "", "", "");
                AnalyticsTracker.this.trackScreenView();
                return null;
            }
        }.executeOnExecutor(TEBApplication.getInstance().getNetworkExecutor(), new Void[0]);
    }

    public void trackVideoComplete(final Context context, final Article selectedArticle, final long articlePlayingDurationInMills) {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                AnalyticsTracker.this.clearEventData();
                // selectedArticle must be non-null, because its section is read before build. The
                // played duration in milliseconds is converted by AppUtils.millisToSecondsString
                // and passed third. The section is lowercased into the tenth position, or "" when
                // the article has none. player.video and player fill the eleventh and twelfth
                // positions, as in trackVideoPlay.
                AnalyticsTracker.this.eventData = EventBuilder.instance.build(EventBuilder.instance.getVideoCompleteType(), null, AppUtils.millisToSecondsString(articlePlayingDurationInMills), selectedArticle, TEBApplication.getInstance().getDeviceId(context, false), "", null, "", "", selectedArticle.getSectionId() != null ? selectedArticle.getSectionId().toLowerCase() : "", "player.video", "player", "", "");
                AnalyticsTracker.this.sendEvent("videoItem.interact.auto.success.complete");
                return null;
            }
        }.executeOnExecutor(TEBApplication.getInstance().getNetworkExecutor(), new Void[0]);
    }

    public void trackRemoveHighlight(final Context context, final Article selectedArticle, final String highlightId) {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                AnalyticsTracker.this.clearEventData();
                // selectedArticle must be non-null. A null section becomes "" rather than the text
                // null, so the content string then has an empty middle part.
                String sectionString = selectedArticle.getSectionId() != null ? selectedArticle.getSectionId().toLowerCase() : "";
                // String.toLowerCase without arguments uses the default locale. Example: section
                // "Culture" and title "Art, Now" give "article.|culture|Art, Now", then
                // "article.|culture|art, now", then "article.|culture|art now", and finally
                // "article.|culture|art_now". The "." and "|" separators pass through unchanged.
                String contentSearchString = ("article.|" + sectionString + "|" + Article.decodeTitle(selectedArticle.getTitles(), 0)).toLowerCase().replace(",", "").replace(" ", "_");
                // highlightId goes sixth, unchanged. The twelfth position is fixed to article,
                // matching trackHighlightAdd.
                AnalyticsTracker.this.eventData = EventBuilder.instance.build(EventBuilder.instance.getRemoveHighlightType(), null, "", selectedArticle, TEBApplication.getInstance().getDeviceId(context, false), highlightId, null, "", "", sectionString, contentSearchString, "article", "", "");
                AnalyticsTracker.this.sendEvent("element.interact.manual.click.removeHighlight");
                return null;
            }
        }.executeOnExecutor(TEBApplication.getInstance().getNetworkExecutor(), new Void[0]);
    }

    public void trackSavedHighlightOpen(final Context context) {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                AnalyticsTracker.this.clearEventData();
                // Every argument except the type and device ID is a constant, with toc.|latest
                // eleventh and toc twelfth. The caller can vary nothing but the context used for
                // the device ID lookup.
                AnalyticsTracker.this.eventData = EventBuilder.instance.build(EventBuilder.instance.getSavedHighlightType(), null, "", null, TEBApplication.getInstance().getDeviceId(context, false), "", null, "", "", "", "toc.|latest", "toc", "", "");
                AnalyticsTracker.this.sendEvent("element.interact.manual.click.savedHighlight");
                return null;
            }
        }.executeOnExecutor(TEBApplication.getInstance().getNetworkExecutor(), new Void[0]);
    }

    public void trackDownloadsScreen(final Context context) {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                AnalyticsTracker.this.clearEventData();
                // Only the type and device ID vary. Like trackHomeScreen it passes "0" third,
                // while trackLibraryScreen, trackSearchHomeScreen, trackSettingsScreen and
                // trackSubscriptionScreen pass "".
                AnalyticsTracker.this.eventData = EventBuilder.instance.build(EventBuilder.instance.getDownloadsType(), null, "0", null, TEBApplication.getInstance().getDeviceId(context, false), "", null, "", "", "", "", "", "", "");
                AnalyticsTracker.this.trackScreenView();
                return null;
            }
        }.executeOnExecutor(TEBApplication.getInstance().getNetworkExecutor(), new Void[0]);
    }

    public void trackSearchResultSelect(final Context context, final Article selectedArticle, final String searchText, final String iconPressed, final String contentLanguage) {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                AnalyticsTracker.this.clearEventData();
                // selectedArticle must be non-null. Only its section is checked for null, and a
                // missing section becomes "".
                String sectionString = selectedArticle.getSectionId() != null ? selectedArticle.getSectionId().toLowerCase() : "";
                // contentLanguage must be non-null because it is lowercased inline; it goes
                // fourteenth. searchText goes sixth and iconPressed eighth, both unchanged. No
                // content string is built here, so the eleventh position stays empty.
                AnalyticsTracker.this.eventData = EventBuilder.instance.build(EventBuilder.instance.getSearchResultSelectType(), null, "", selectedArticle, TEBApplication.getInstance().getDeviceId(context, false), searchText, null, iconPressed, "", sectionString, "", "", "", contentLanguage.toLowerCase());
                AnalyticsTracker.this.sendEvent("search.interact.manual.click.resultSelect");
                return null;
            }
        }.executeOnExecutor(TEBApplication.getInstance().getNetworkExecutor(), new Void[0]);
    }

    public void trackLibraryScreen(final Context context) {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                AnalyticsTracker.this.clearEventData();
                // A screen view that carries only the library type and device ID.
                AnalyticsTracker.this.eventData = EventBuilder.instance.build(EventBuilder.instance.getLibraryType(), null, "", null, TEBApplication.getInstance().getDeviceId(context, false), "", null, "", "", "", "", "", "", "");
                AnalyticsTracker.this.trackScreenView();
                return null;
            }
        }.executeOnExecutor(TEBApplication.getInstance().getNetworkExecutor(), new Void[0]);
    }

    public void trackSearchHomeScreen(final Context context) {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                AnalyticsTracker.this.clearEventData();
                // A screen view that carries only the search-home type and device ID. Compare
                // trackSearchResultsScreen, which adds the search text.
                AnalyticsTracker.this.eventData = EventBuilder.instance.build(EventBuilder.instance.getSearchHomeType(), null, "", null, TEBApplication.getInstance().getDeviceId(context, false), "", null, "", "", "", "", "", "", "");
                AnalyticsTracker.this.trackScreenView();
                return null;
            }
        }.executeOnExecutor(TEBApplication.getInstance().getNetworkExecutor(), new Void[0]);
    }

    public void trackNotebookArticleOpen(final Context context) {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                AnalyticsTracker.this.clearEventData();
                // The content string notebook|my_articles separates this event from
                // trackNotebookHighlightOpen. Both put notebook twelfth and both are sent as
                // events.
                AnalyticsTracker.this.eventData = EventBuilder.instance.build(EventBuilder.instance.getNotebookArticleType(), null, "", null, TEBApplication.getInstance().getDeviceId(context, false), "", null, "", "", "", "notebook|my_articles", "notebook", "", "");
                AnalyticsTracker.this.sendEvent("element.interact.manual.click.notebookArticle");
                return null;
            }
        }.executeOnExecutor(TEBApplication.getInstance().getNetworkExecutor(), new Void[0]);
    }

    public void trackNotebookHighlightOpen(final Context context) {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                AnalyticsTracker.this.clearEventData();
                // Uses the same content pair as trackNotebookLanguageFilter but no language
                // argument; the event name tells the two apart.
                AnalyticsTracker.this.eventData = EventBuilder.instance.build(EventBuilder.instance.getNotebookHighlightType(), null, "", null, TEBApplication.getInstance().getDeviceId(context, false), "", null, "", "", "", "notebook|highlights", "notebook", "", "");
                AnalyticsTracker.this.sendEvent("element.interact.manual.click.notebookHighlight");
                return null;
            }
        }.executeOnExecutor(TEBApplication.getInstance().getNetworkExecutor(), new Void[0]);
    }

    public void trackSettingsScreen(final Context context) {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                AnalyticsTracker.this.clearEventData();
                // A screen view with only the settings type and device ID. Individual setting
                // changes go through trackSettingsOpen or trackAudioDeletionPeriodChange.
                AnalyticsTracker.this.eventData = EventBuilder.instance.build(EventBuilder.instance.getSettingsType(), null, "", null, TEBApplication.getInstance().getDeviceId(context, false), "", null, "", "", "", "", "", "", "");
                AnalyticsTracker.this.trackScreenView();
                return null;
            }
        }.executeOnExecutor(TEBApplication.getInstance().getNetworkExecutor(), new Void[0]);
    }

    public void trackAudioDeletionPeriodChange(final Context context) {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                AnalyticsTracker.this.clearEventData();
                // No argument carries the chosen period. Only the type and the event name mark the
                // change.
                AnalyticsTracker.this.eventData = EventBuilder.instance.build(EventBuilder.instance.getAudioDeletionPeriodType(), null, "", null, TEBApplication.getInstance().getDeviceId(context, false), "", null, "", "", "", "", "", "", "");
                AnalyticsTracker.this.sendEvent("platform.interact.manual.click.audioDeletionPeriodChange");
                return null;
            }
        }.executeOnExecutor(TEBApplication.getInstance().getNetworkExecutor(), new Void[0]);
    }

    /**
     * currentFontSize must be non-null. It is normalised like the content strings, so "Extra
     * Large" becomes "extra_large". newFontSize is passed as given.
     */
    public void trackFontSizeOpen(final Context context, final String currentFontSize, final String newFontSize) {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                AnalyticsTracker.this.clearEventData();
                // The normalised current size goes eleventh and newFontSize twelfth, the same
                // layout as trackSettingsOpen and trackFilterOpen. A null currentFontSize would
                // throw inside the background task, and no event would be sent.
                AnalyticsTracker.this.eventData = EventBuilder.instance.build(EventBuilder.instance.getFontSizeOpenType(), null, "0", null, TEBApplication.getInstance().getDeviceId(context, false), "", null, "", "", "", currentFontSize.toLowerCase().replace(",", "").replace(" ", "_"), newFontSize, "", "");
                AnalyticsTracker.this.sendEvent("element.interact.manual.click.fontSizeOpen");
                return null;
            }
        }.executeOnExecutor(TEBApplication.getInstance().getNetworkExecutor(), new Void[0]);
    }

    public void trackHomeScreen(final Context context) {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                AnalyticsTracker.this.clearEventData();
                // Only the type and device ID vary, with "0" third.
                AnalyticsTracker.this.eventData = EventBuilder.instance.build(EventBuilder.instance.getHomeScreenType(), null, "0", null, TEBApplication.getInstance().getDeviceId(context, false), "", null, "", "", "", "", "", "", "");
                AnalyticsTracker.this.trackScreenView();
                return null;
            }
        }.executeOnExecutor(TEBApplication.getInstance().getNetworkExecutor(), new Void[0]);
    }

    public void trackSettingsOpen(final Context context, final String settingName, final String settingValue) {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                AnalyticsTracker.this.clearEventData();
                // settingName must be non-null and is normalised: "Audio Quality" becomes
                // "audio_quality". settingValue goes twelfth exactly as given, including any
                // capitals or spaces.
                AnalyticsTracker.this.eventData = EventBuilder.instance.build(EventBuilder.instance.getSettingsOpenType(), null, "0", null, TEBApplication.getInstance().getDeviceId(context, false), "", null, "", "", "", settingName.toLowerCase().replace(",", "").replace(" ", "_"), settingValue, "", "");
                AnalyticsTracker.this.sendEvent("element.interact.manual.click.settingsOpen");
                return null;
            }
        }.executeOnExecutor(TEBApplication.getInstance().getNetworkExecutor(), new Void[0]);
    }

    /**
     * Must run before tracking is expected to send anything. sendEvent and trackScreenView look up
     * the instance by the same name, main, that is created here, and any event tracked earlier is
     * silently dropped.
     */
    public void initializeTracking(Application application) {
        // Logs only the simple class name of the Application that was passed in.
        Log.i("TealiumHelper", "initialize(" + application.getClass().getSimpleName() + ")");
        Tealium.Config config = Tealium.Config.create(application, "example-account", "example-profile", "dev");
        // The cookie listener is added to this config before createInstance, so the main instance
        // is built with it already registered.
        config.getEventListeners().add(createCookieListener());
        // The name main here must stay in step with the lookups in sendEvent and trackScreenView;
        // renaming only one side stops all delivery.
        Tealium.createInstance("main", config);
    }

    public void trackSearchResultsScreen(final Context context, final String textSearch) {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                AnalyticsTracker.this.clearEventData();
                // A null textSearch becomes ""; otherwise it is lowercased but keeps its commas
                // and spaces. It goes tenth, the position where article events put their
                // lowercased section.
                AnalyticsTracker.this.eventData = EventBuilder.instance.build(EventBuilder.instance.getSearchType(), null, "", null, TEBApplication.getInstance().getDeviceId(context, false), "", null, "", "", textSearch != null ? textSearch.toLowerCase() : "", "", "", "", "");
                AnalyticsTracker.this.trackScreenView();
                return null;
            }
        }.executeOnExecutor(TEBApplication.getInstance().getNetworkExecutor(), new Void[0]);
    }

    public void trackBookmarkAdd(final Context context, final Article article, final boolean isFromDeepLink, final boolean isSearching, final String searchText, final boolean isFiltering, final String filterText, final String contentLanguage) {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                AnalyticsTracker.this.clearEventData();
                // Precedence is deep link, then search, then filter, then the main list. Example:
                // with isFromDeepLink false, isSearching true and searchText "tax", the origin is
                // search.tax even if isFiltering is also true. A null searchText or filterText is
                // joined as the text null, giving search.null.
                String contentOrigin = isFromDeepLink ? "deeplink" : isSearching ? "search." + searchText : isFiltering ? "filter." + filterText : "toc_main_list";
                String sectionString = article.getSectionId() != null ? article.getSectionId().toLowerCase() : "";
                // With no section the middle part is empty: title "Hello World" gives
                // "article.||hello_world".
                String contentSearchString = ("article.|" + sectionString + "|" + Article.decodeTitle(article.getTitles(), 0)).toLowerCase().replace(",", "").replace(" ", "_");
                // article must be non-null. contentOrigin goes thirteenth and contentLanguage
                // fourteenth, unchanged; trackLanguageChange, by contrast, lowercases the
                // language.
                AnalyticsTracker.this.eventData = EventBuilder.instance.build(EventBuilder.instance.getBookmarkAddType(), null, "", article, TEBApplication.getInstance().getDeviceId(context, false), "", null, "", "", sectionString, contentSearchString, "", contentOrigin, contentLanguage);
                AnalyticsTracker.this.sendEvent("content.interact.manual.click.bookmarkAdd");
                return null;
            }
        }.executeOnExecutor(TEBApplication.getInstance().getNetworkExecutor(), new Void[0]);
    }

    public void trackTransactionSuccess(final Context context, final Object product, final String localisedPrice, final String orderId, final String price, final String priceValue, final String quantity) {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                AnalyticsTracker.this.clearEventData();
                // product is an Object passed seventh without inspection. localisedPrice goes
                // sixth and orderId eighth. price, priceValue and quantity fill positions eleven
                // to thirteen, all as given.
                AnalyticsTracker.this.eventData = EventBuilder.instance.build(EventBuilder.instance.getTransactionSuccessType(), null, "", null, TEBApplication.getInstance().getDeviceId(context, false), localisedPrice, product, orderId, "", "", price, priceValue, quantity, "");
                AnalyticsTracker.this.sendEvent("transaction.load.auto.success.transactionSuccess");
                return null;
            }
        }.executeOnExecutor(TEBApplication.getInstance().getNetworkExecutor(), new Void[0]);
    }

    public void trackLogoutSuccess(final Context context, final String userType) {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                AnalyticsTracker.this.clearEventData();
                // Four methods share getAuthEventType and differ in the eighth argument: "" here,
                // "true" in trackLoginSuccess, and "false" in trackRegistrationScreen and
                // trackRegistrationSuccess. The user type goes eleventh.
                AnalyticsTracker.this.eventData = EventBuilder.instance.build(EventBuilder.instance.getAuthEventType(), null, "0", null, TEBApplication.getInstance().getDeviceId(context, false), "", null, "", "", "", userType, "", "", "");
                AnalyticsTracker.this.sendEvent("user.interact.auto.success.logoutSuccess");
                return null;
            }
        }.executeOnExecutor(TEBApplication.getInstance().getNetworkExecutor(), new Void[0]);
    }

    public void trackRegistrationScreen(final Context context, final String registrationFlow) {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                AnalyticsTracker.this.clearEventData();
                // Same arguments as trackRegistrationSuccess, with registrationFlow in place of
                // userType. It is sent as a screen view instead of an event.
                AnalyticsTracker.this.eventData = EventBuilder.instance.build(EventBuilder.instance.getAuthEventType(), null, "0", null, TEBApplication.getInstance().getDeviceId(context, false), "", null, "false", "", "", registrationFlow, "", "", "");
                AnalyticsTracker.this.trackScreenView();
                return null;
            }
        }.executeOnExecutor(TEBApplication.getInstance().getNetworkExecutor(), new Void[0]);
    }

    /**
     * Slot order differs from the signature. paymentMedium takes the eighth slot that
     * trackTransactionSuccess uses for orderId, then productId, price and errorMessage fill slots
     * eleven to thirteen.
     */
    public void trackTransactionError(final Context context, final Object product, final String errorMessage, final String paymentMedium, final String productId, final String price) {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                AnalyticsTracker.this.clearEventData();
                AnalyticsTracker.this.eventData = EventBuilder.instance.build(EventBuilder.instance.getTransactionErrorType(), null, "", null, TEBApplication.getInstance().getDeviceId(context, false), "", product, paymentMedium, "", "", productId, price, errorMessage, "");
                AnalyticsTracker.this.sendEvent("transaction.load.auto.error.transactionError");
                return null;
            }
        }.executeOnExecutor(TEBApplication.getInstance().getNetworkExecutor(), new Void[0]);
    }

    public void trackLoginSuccess(final Context context, final String userType) {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                AnalyticsTracker.this.clearEventData();
                // The "true" eighth argument is the only thing in the payload that separates login
                // from logout. The event name also differs.
                AnalyticsTracker.this.eventData = EventBuilder.instance.build(EventBuilder.instance.getAuthEventType(), null, "0", null, TEBApplication.getInstance().getDeviceId(context, false), "", null, "true", "", "", userType, "", "", "");
                AnalyticsTracker.this.sendEvent("user.interact.auto.success.loginSuccess");
                return null;
            }
        }.executeOnExecutor(TEBApplication.getInstance().getNetworkExecutor(), new Void[0]);
    }

    public void trackBookmarkRemove(final Context context, final Article article, final boolean isFromDeepLink, final boolean isSearching, final String searchText, final boolean isFiltering, final String filterText, final String contentLanguage) {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                AnalyticsTracker.this.clearEventData();
                String contentOrigin = isFromDeepLink ? "deeplink" : isSearching ? "search." + searchText : isFiltering ? "filter." + filterText : "toc_main_list";
                String sectionString = article.getSectionId() != null ? article.getSectionId().toLowerCase() : "";
                String contentSearchString = ("article.|" + sectionString + "|" + Article.decodeTitle(article.getTitles(), 0)).toLowerCase().replace(",", "").replace(" ", "_");
                // Identical to trackBookmarkAdd except for the type and the event name. A change
                // to the origin or content-string rules has to be copied into both, and into the
                // like and share methods that repeat them.
                AnalyticsTracker.this.eventData = EventBuilder.instance.build(EventBuilder.instance.getBookmarkRemoveType(), null, "", article, TEBApplication.getInstance().getDeviceId(context, false), "", null, "", "", sectionString, contentSearchString, "", contentOrigin, contentLanguage);
                AnalyticsTracker.this.sendEvent("content.interact.manual.click.bookmarkRemove");
                return null;
            }
        }.executeOnExecutor(TEBApplication.getInstance().getNetworkExecutor(), new Void[0]);
    }

    public void trackAudioDownloadCancel(final Context context, final Article article, final String searchLanguage, boolean isTocContent, boolean isSearch, boolean isFilter) {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                AnalyticsTracker.this.clearEventData();
                String contentType = "";
                String sectionString = "";
                String contentSearchString = "";
                // Only the first true flag counts, checked in the order toc, search, filter. With
                // all three false the event is built as an article event. The search and filter
                // branches do not read the article here, though it is still passed fourth to
                // build.
                if (isTocContent) {
                    // searchLanguage is used as given, with no lowercasing. In the article branch
                    // it is lowercased along with the title.
                    contentSearchString = "toc.|" + searchLanguage;
                    // Only the toc branch takes the section from the article. A null section
                    // becomes "".
                    sectionString = article.getSectionId() != null ? article.getSectionId().toLowerCase() : "";
                    contentType = "toc";
                } else if (isSearch) {
                    contentSearchString = "search.content_search";
                    // Outside the toc branch, searchLanguage fills the section position unchanged,
                    // so that position holds a language rather than a section.
                    sectionString = searchLanguage;
                    contentType = "search";
                } else if (isFilter) {
                    contentSearchString = "filter.content_filter";
                    sectionString = searchLanguage;
                    contentType = "filter";
                } else {
                    // article must be non-null here. Example: searchLanguage "EN" and title "My
                    // Story" give "article.|en|my_story".
                    contentSearchString = ("article.|" + searchLanguage + "|" + Article.decodeTitle(article.getTitles(), 0)).toLowerCase().replace(",", "").replace(" ", "_");
                    sectionString = searchLanguage;
                    contentType = "article";
                }
                AnalyticsTracker.this.eventData = EventBuilder.instance.build(EventBuilder.instance.getAudioDownloadCancelType(), null, "", article, TEBApplication.getInstance().getDeviceId(context, false), "", null, "", "", sectionString, contentSearchString, contentType, "", "");
                AnalyticsTracker.this.sendEvent("audioItem.interact.manual.click.downloadCancel");
                return null;
            }
        }.executeOnExecutor(TEBApplication.getInstance().getNetworkExecutor(), new Void[0]);
    }

    public void trackAudioDownloadComplete(final Context context, final Article article, final String articleLanguage, boolean wifiOnly) {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                AnalyticsTracker.this.clearEventData();
                // articleLanguage goes tenth, unchanged, where other player events put the
                // article's lowercased section. The content strings are fixed to player.audio and
                // player.
                AnalyticsTracker.this.eventData = EventBuilder.instance.build(EventBuilder.instance.getAudioDownloadCompleteType(), null, "", article, TEBApplication.getInstance().getDeviceId(context, false), "", null, "", "", articleLanguage, "player.audio", "player", "", "");
                AnalyticsTracker.this.sendEvent("audioItem.interact.auto.success.downloadComplete");
                return null;
            }
        }.executeOnExecutor(TEBApplication.getInstance().getNetworkExecutor(), new Void[0]);
    }

    public void trackAudioDownloadStart(final Context context, final Article article, final String searchLanguage, boolean isTocContent, boolean isSearch, boolean isFilter) {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                AnalyticsTracker.this.clearEventData();
                String contentType = "";
                String sectionString = "";
                String contentSearchString = "";
                // Branch order and values match trackAudioDownloadCancel one for one; only the
                // type and the event name differ. Keep the two in step when changing either.
                if (isTocContent) {
                    contentSearchString = "toc.|" + searchLanguage;
                    sectionString = article.getSectionId() != null ? article.getSectionId().toLowerCase() : "";
                    contentType = "toc";
                } else if (isSearch) {
                    contentSearchString = "search.content_search";
                    sectionString = searchLanguage;
                    contentType = "search";
                } else if (isFilter) {
                    contentSearchString = "filter.content_filter";
                    sectionString = searchLanguage;
                    contentType = "filter";
                } else {
                    // Same normalisation as the cancel path: searchLanguage "FR" with title "Le
                    // Jour" gives "article.|fr|le_jour".
                    contentSearchString = ("article.|" + searchLanguage + "|" + Article.decodeTitle(article.getTitles(), 0)).toLowerCase().replace(",", "").replace(" ", "_");
                    sectionString = searchLanguage;
                    contentType = "article";
                }
                AnalyticsTracker.this.eventData = EventBuilder.instance.build(EventBuilder.instance.getAudioDownloadStartType(), null, "", article, TEBApplication.getInstance().getDeviceId(context, false), "", null, "", "", sectionString, contentSearchString, contentType, "", "");
                AnalyticsTracker.this.sendEvent("audioItem.interact.manual.click.downloadStart");
                return null;
            }
        }.executeOnExecutor(TEBApplication.getInstance().getNetworkExecutor(), new Void[0]);
    }

    public void trackFilterOpen(final Context context, final String currentFilter, final String newFilter) {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                AnalyticsTracker.this.clearEventData();
                // currentFilter must be non-null and is normalised: "All Sections" becomes
                // "all_sections". newFilter goes twelfth unchanged.
                AnalyticsTracker.this.eventData = EventBuilder.instance.build(EventBuilder.instance.getFilterOpenType(), null, "0", null, TEBApplication.getInstance().getDeviceId(context, false), "", null, "", "", "", currentFilter.toLowerCase().replace(",", "").replace(" ", "_"), newFilter, "", "");
                AnalyticsTracker.this.sendEvent("element.interact.manual.click.filterOpen");
                return null;
            }
        }.executeOnExecutor(TEBApplication.getInstance().getNetworkExecutor(), new Void[0]);
    }

    public void trackHighlightAdd(final Context context, final Article article, final String contentType) {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                AnalyticsTracker.this.clearEventData();
                String sectionString = article.getSectionId() != null ? article.getSectionId().toLowerCase() : "";
                // article must be non-null. The content string follows the same rule as
                // trackRemoveHighlight, so an added and a removed highlight on one article produce
                // the same content string.
                String contentSearchString = ("article.|" + sectionString + "|" + Article.decodeTitle(article.getTitles(), 0)).toLowerCase().replace(",", "").replace(" ", "_");
                // The twelfth argument is the constant article regardless of the contentType
                // argument.
                AnalyticsTracker.this.eventData = EventBuilder.instance.build(EventBuilder.instance.getHighlightAddType(), null, "", article, TEBApplication.getInstance().getDeviceId(context, false), "", null, "", "", sectionString, contentSearchString, "article", "", "");
                AnalyticsTracker.this.sendEvent("element.interact.manual.click.addHighlight");
                return null;
            }
        }.executeOnExecutor(TEBApplication.getInstance().getNetworkExecutor(), new Void[0]);
    }

    /**
     * Silences Android lint's StaticFieldLeak warning for the anonymous AsyncTask in this method,
     * which holds a reference to the tracker and the context. The other track methods do not carry
     * the annotation.
     */
    @SuppressLint("StaticFieldLeak")
    public void trackFilterResultClose(final Context context) {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                AnalyticsTracker.this.clearEventData();
                // Only the type and device ID vary. Compare trackFilterClose, which uses its own
                // type and the event name filterClose.
                AnalyticsTracker.this.eventData = EventBuilder.instance.build(EventBuilder.instance.getFilterResultCloseType(), null, "0", null, TEBApplication.getInstance().getDeviceId(context, false), "", null, "", "", "", "", "", "", "");
                AnalyticsTracker.this.sendEvent("filter.interact.manual.click.resultClose");
                return null;
            }
        }.executeOnExecutor(TEBApplication.getInstance().getNetworkExecutor(), new Void[0]);
    }

    public void trackFilterResultSelect(final Context context, final String filterName, final String resultName) {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                AnalyticsTracker.this.clearEventData();
                // filterName goes sixth and resultName eighth, both unchanged and not normalised.
                AnalyticsTracker.this.eventData = EventBuilder.instance.build(EventBuilder.instance.getFilterResultSelectType(), null, "0", null, TEBApplication.getInstance().getDeviceId(context, false), filterName, null, resultName, "", "", "", "", "", "");
                AnalyticsTracker.this.sendEvent("filter.interact.manual.click.resultSelect");
                return null;
            }
        }.executeOnExecutor(TEBApplication.getInstance().getNetworkExecutor(), new Void[0]);
    }

    public void trackAudioFastBackward(final Context context, final Article article, final float newValue) {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                AnalyticsTracker.this.clearEventData();
                // article must be non-null: its section is read with no guard on the article
                // itself. Player content is fixed to player.audio and player.
                AnalyticsTracker.this.eventData = EventBuilder.instance.build(EventBuilder.instance.getAudioFastBackwardType(), null, "", article, TEBApplication.getInstance().getDeviceId(context, false), "", null, "", "", article.getSectionId() != null ? article.getSectionId().toLowerCase() : "", "player.audio", "player", "", "");
                // The playback-speed entry is put into the map build just returned, after build
                // and before sending. The float is cast to long first, which drops any fraction:
                // 1.5 becomes 1 and 0.75 becomes 0 before AppUtils.millisToSecondsString sees it.
                AnalyticsTracker.this.eventData.put(EventBuilder.instance.getPlaybackSpeedKey(), AppUtils.millisToSecondsString((long) newValue));
                AnalyticsTracker.this.sendEvent("audioItem.interact.manual.click.fastbackward");
                return null;
            }
        }.executeOnExecutor(TEBApplication.getInstance().getNetworkExecutor(), new Void[0]);
    }

    public void trackAudioPlay(final Context context, final Article article) {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                // A null article ends the task without clearing eventData or sending anything.
                // trackAudioComplete, trackAudioPause and trackAudioResume have the same guard.
                // The fast-forward, fast-backward, speed-change and single-loop methods require a
                // non-null article.
                if (article != null) {
                    AnalyticsTracker.this.clearEventData();
                    AnalyticsTracker.this.eventData = EventBuilder.instance.build(EventBuilder.instance.getAudioPlayType(), null, "", article, TEBApplication.getInstance().getDeviceId(context, false), "", null, "", "", article.getSectionId() != null ? article.getSectionId().toLowerCase() : "", "player.audio", "player", "", "");
                    AnalyticsTracker.this.sendEvent("audioItem.interact.manual.click.play");
                }
                return null;
            }
        }.executeOnExecutor(TEBApplication.getInstance().getNetworkExecutor(), new Void[0]);
    }

    public void trackAudioFastForward(final Context context, final Article article, final float newValue) {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                AnalyticsTracker.this.clearEventData();
                // Same arguments as trackAudioFastBackward apart from the type. The speed entry
                // below is added the same way and truncated the same way.
                AnalyticsTracker.this.eventData = EventBuilder.instance.build(EventBuilder.instance.getAudioFastForwardType(), null, "", article, TEBApplication.getInstance().getDeviceId(context, false), "", null, "", "", article.getSectionId() != null ? article.getSectionId().toLowerCase() : "", "player.audio", "player", "", "");
                AnalyticsTracker.this.eventData.put(EventBuilder.instance.getPlaybackSpeedKey(), AppUtils.millisToSecondsString((long) newValue));
                AnalyticsTracker.this.sendEvent("audioItem.interact.manual.click.fastforward");
                return null;
            }
        }.executeOnExecutor(TEBApplication.getInstance().getNetworkExecutor(), new Void[0]);
    }

    public void trackFilterClose(final Context context) {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                AnalyticsTracker.this.clearEventData();
                // Only the type and device ID vary, with "0" third.
                AnalyticsTracker.this.eventData = EventBuilder.instance.build(EventBuilder.instance.getFilterCloseType(), null, "0", null, TEBApplication.getInstance().getDeviceId(context, false), "", null, "", "", "", "", "", "", "");
                AnalyticsTracker.this.sendEvent("element.interact.manual.click.filterClose");
                return null;
            }
        }.executeOnExecutor(TEBApplication.getInstance().getNetworkExecutor(), new Void[0]);
    }

    public void trackShareLoad(final Context context, final Article articleSelected, final boolean isDeepLink, final boolean isSearching, final String searchText, final boolean isFiltering, final String filterText, final String langSelected) {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                AnalyticsTracker.this.clearEventData();
                // Same origin precedence as trackBookmarkAdd: deep link, then search, then filter,
                // then toc_main_list.
                String contentOrigin = isDeepLink ? "deeplink" : isSearching ? "search." + searchText : isFiltering ? "filter." + filterText : "toc_main_list";
                String sectionString = articleSelected.getSectionId() != null ? articleSelected.getSectionId().toLowerCase() : "";
                String contentSearchString = ("article.|" + sectionString + "|" + Article.decodeTitle(articleSelected.getTitles(), 0)).toLowerCase().replace(",", "").replace(" ", "_");
                // Sent as a screen view despite carrying full article, origin and language data.
                // langSelected goes fourteenth, unchanged.
                AnalyticsTracker.this.eventData = EventBuilder.instance.build(EventBuilder.instance.getShareLoadType(), null, "", articleSelected, TEBApplication.getInstance().getDeviceId(context, false), "", null, "", "", sectionString, contentSearchString, "", contentOrigin, langSelected);
                AnalyticsTracker.this.trackScreenView();
                return null;
            }
        }.executeOnExecutor(TEBApplication.getInstance().getNetworkExecutor(), new Void[0]);
    }

    public void trackAdvertScreen(final Context context, final Advert advert) {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                AnalyticsTracker.this.clearEventData();
                // advert must be non-null. Example: advertiser "Big Shop" and campaign "Spring,
                // Sale" give "advert.|big_shop|spring_sale". A null advertiser or campaign is
                // joined as the text null.
                String advName = ("advert.|" + advert.getAdvertiser() + "|" + advert.getCampaign()).toLowerCase().replace(",", "").replace(" ", "_");
                // The advert itself goes second, the only position where advert methods differ
                // from the null every other method passes.
                AnalyticsTracker.this.eventData = EventBuilder.instance.build(EventBuilder.instance.getAdvertScreenType(), advert, "", null, TEBApplication.getInstance().getDeviceId(context, false), "", null, "", "", "", advName, "", "", "");
                AnalyticsTracker.this.trackScreenView();
                return null;
            }
        }.executeOnExecutor(TEBApplication.getInstance().getNetworkExecutor(), new Void[0]);
    }

    public void trackAudioComplete(final Context context, final Article article) {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                if (article != null) {
                    AnalyticsTracker.this.clearEventData();
                    // The article is used only after the null guard, so a null article sends
                    // nothing and leaves eventData as it was.
                    AnalyticsTracker.this.eventData = EventBuilder.instance.build(EventBuilder.instance.getAudioCompleteType(), null, "", article, TEBApplication.getInstance().getDeviceId(context, false), "", null, "", "", article.getSectionId() != null ? article.getSectionId().toLowerCase() : "", "player.audio", "player", "", "");
                    AnalyticsTracker.this.sendEvent("audioItem.interact.auto.success.complete");
                }
                return null;
            }
        }.executeOnExecutor(TEBApplication.getInstance().getNetworkExecutor(), new Void[0]);
    }

    public void trackRegistrationSuccess(final Context context, final String userType) {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                AnalyticsTracker.this.clearEventData();
                // Same payload as trackRegistrationScreen for the same user-type value. It differs
                // in being an event rather than a screen view, and in its event name.
                AnalyticsTracker.this.eventData = EventBuilder.instance.build(EventBuilder.instance.getAuthEventType(), null, "0", null, TEBApplication.getInstance().getDeviceId(context, false), "", null, "false", "", "", userType, "", "", "");
                AnalyticsTracker.this.sendEvent("user.interact.auto.success.registrationSuccess");
                return null;
            }
        }.executeOnExecutor(TEBApplication.getInstance().getNetworkExecutor(), new Void[0]);
    }

    public void trackAudioPause(final Context context, final Article article, final float newValue) {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                if (article != null) {
                    AnalyticsTracker.this.clearEventData();
                    AnalyticsTracker.this.eventData = EventBuilder.instance.build(EventBuilder.instance.getAudioPauseType(), null, "", article, TEBApplication.getInstance().getDeviceId(context, false), "", null, "", "", article.getSectionId() != null ? article.getSectionId().toLowerCase() : "", "player.audio", "player", "", "");
                    // Inside the guard, so a null article also skips adding the speed entry. The
                    // cast truncates: 2.75 becomes 2.
                    AnalyticsTracker.this.eventData.put(EventBuilder.instance.getPlaybackSpeedKey(), AppUtils.millisToSecondsString((long) newValue));
                    AnalyticsTracker.this.sendEvent("audioItem.interact.manual.click.pause");
                }
                return null;
            }
        }.executeOnExecutor(TEBApplication.getInstance().getNetworkExecutor(), new Void[0]);
    }

    public void trackSubscribeClick(final Context context, final Object product) {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                AnalyticsTracker.this.clearEventData();
                // product goes seventh, as in the transaction methods. All content positions stay
                // empty.
                AnalyticsTracker.this.eventData = EventBuilder.instance.build(EventBuilder.instance.getSubscribeClickType(), null, "", null, TEBApplication.getInstance().getDeviceId(context, false), "", product, "", "", "", "", "", "", "");
                AnalyticsTracker.this.sendEvent("product.interact.manual.click.subscribe");
                return null;
            }
        }.executeOnExecutor(TEBApplication.getInstance().getNetworkExecutor(), new Void[0]);
    }

    public void trackVideoPlay(final Context context, final Article articleSelected, final String articleLanguage) {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                AnalyticsTracker.this.clearEventData();
                // articleSelected must be non-null. Its lowercased section goes tenth, or "" if
                // absent, with player content fixed to player.video and player.
                AnalyticsTracker.this.eventData = EventBuilder.instance.build(EventBuilder.instance.getVideoPlayType(), null, "", articleSelected, TEBApplication.getInstance().getDeviceId(context, false), "", null, "", "", articleSelected.getSectionId() != null ? articleSelected.getSectionId().toLowerCase() : "", "player.video", "player", "", "");
                AnalyticsTracker.this.sendEvent("videoItem.interact.manual.click.play");
                return null;
            }
        }.executeOnExecutor(TEBApplication.getInstance().getNetworkExecutor(), new Void[0]);
    }

    public void trackAdvertTimeSpent(final Context context, final Advert advert) {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                AnalyticsTracker.this.clearEventData();
                String advName = ("advert.|" + advert.getAdvertiser() + "|" + advert.getCampaign()).toLowerCase().replace(",", "").replace(" ", "_");
                // Sends a fixed "3" in the third position under the same view type and timeSpent
                // event name that trackAdvertViewTime and trackAdvertViewTimeRecord use with a
                // computed number of seconds.
                AnalyticsTracker.this.eventData = EventBuilder.instance.build(EventBuilder.instance.getAdvertViewType(), advert, "3", null, TEBApplication.getInstance().getDeviceId(context, false), "", null, "", "", "", advName, "", "", "");
                AnalyticsTracker.this.sendEvent("advert.interact.auto.view.timeSpent");
                return null;
            }
        }.executeOnExecutor(TEBApplication.getInstance().getNetworkExecutor(), new Void[0]);
    }

    public void trackAdvertClick(final Context context, final Advert advert) {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                AnalyticsTracker.this.clearEventData();
                String advName = ("advert.|" + advert.getAdvertiser() + "|" + advert.getCampaign()).toLowerCase().replace(",", "").replace(" ", "_");
                AnalyticsTracker.this.eventData = EventBuilder.instance.build(EventBuilder.instance.getAdvertClickType(), advert, "", null, TEBApplication.getInstance().getDeviceId(context, false), "", null, "", "", "", advName, "", "", "");
                AnalyticsTracker.this.sendEvent("advert.interact.manual.click");
                return null;
            }
        }.executeOnExecutor(TEBApplication.getInstance().getNetworkExecutor(), new Void[0]);
    }

    public void trackAdvertViewTime(final Context context, final Advert advert, final long articlePlayingDurationInMills) {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                AnalyticsTracker.this.clearEventData();
                String advName = ("advert.|" + advert.getAdvertiser() + "|" + advert.getCampaign()).toLowerCase().replace(",", "").replace(" ", "_");
                // TimeUnit.convert truncates toward zero. Examples: 7,900 ms gives 7 seconds,
                // reported as 4; 3,999 ms gives 3, which is not above three and is reported as 3;
                // 2,000 ms gives 2, reported as 2.
                int durationSeconds = (int) TimeUnit.SECONDS.convert(articlePlayingDurationInMills, TimeUnit.MILLISECONDS);
                // Durations above three seconds are reported without their first three seconds.
                if (durationSeconds > 3) {
                    durationSeconds -= 3;
                }
                // The adjusted seconds are passed third as a decimal string; all other content
                // matches trackAdvertTimeSpent.
                AnalyticsTracker.this.eventData = EventBuilder.instance.build(EventBuilder.instance.getAdvertViewType(), advert, String.valueOf(durationSeconds), null, TEBApplication.getInstance().getDeviceId(context, false), "", null, "", "", "", advName, "", "", "");
                AnalyticsTracker.this.sendEvent("advert.interact.auto.view.timeSpent");
                return null;
            }
        }.executeOnExecutor(TEBApplication.getInstance().getNetworkExecutor(), new Void[0]);
    }

    /**
     * Same computation, type and event name as trackAdvertViewTime. A change to the three-second
     * rule has to be applied to both.
     */
    public void trackAdvertViewTimeRecord(final Context context, final Advert advert, final long articlePlayingDurationInMills) {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                AnalyticsTracker.this.clearEventData();
                String advName = ("advert.|" + advert.getAdvertiser() + "|" + advert.getCampaign()).toLowerCase().replace(",", "").replace(" ", "_");
                // Example: 10,000 ms converts to 10 seconds and is sent as "7".
                int durationSeconds = (int) TimeUnit.SECONDS.convert(articlePlayingDurationInMills, TimeUnit.MILLISECONDS);
                // Durations above three seconds are reported without their first three seconds.
                if (durationSeconds > 3) {
                    durationSeconds -= 3;
                }
                AnalyticsTracker.this.eventData = EventBuilder.instance.build(EventBuilder.instance.getAdvertViewType(), advert, String.valueOf(durationSeconds), null, TEBApplication.getInstance().getDeviceId(context, false), "", null, "", "", "", advName, "", "", "");
                AnalyticsTracker.this.sendEvent("advert.interact.auto.view.timeSpent");
                return null;
            }
        }.executeOnExecutor(TEBApplication.getInstance().getNetworkExecutor(), new Void[0]);
    }

    public void trackSubscriptionScreen(final Context context) {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                AnalyticsTracker.this.clearEventData();
                // A screen view carrying only the subscription type and device ID.
                AnalyticsTracker.this.eventData = EventBuilder.instance.build(EventBuilder.instance.getSubscriptionType(), null, "", null, TEBApplication.getInstance().getDeviceId(context, false), "", null, "", "", "", "", "", "", "");
                AnalyticsTracker.this.trackScreenView();
                return null;
            }
        }.executeOnExecutor(TEBApplication.getInstance().getNetworkExecutor(), new Void[0]);
    }

    public void trackLikeRemove(final Context context, final Article article, final boolean isFromDeepLink, final boolean isSearching, final String searchText, final boolean isFiltering, final String filterText, final String contentLanguage) {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                AnalyticsTracker.this.clearEventData();
                String contentOrigin = isFromDeepLink ? "deeplink" : isSearching ? "search." + searchText : isFiltering ? "filter." + filterText : "toc_main_list";
                String sectionString = article.getSectionId() != null ? article.getSectionId().toLowerCase() : "";
                String contentSearchString = ("article.|" + sectionString + "|" + Article.decodeTitle(article.getTitles(), 0)).toLowerCase().replace(",", "").replace(" ", "_");
                // Same structure as trackBookmarkAdd with the like-remove type. contentLanguage
                // goes fourteenth, unchanged.
                AnalyticsTracker.this.eventData = EventBuilder.instance.build(EventBuilder.instance.getLikeRemoveType(), null, "", article, TEBApplication.getInstance().getDeviceId(context, false), "", null, "", "", sectionString, contentSearchString, "", contentOrigin, contentLanguage);
                AnalyticsTracker.this.sendEvent("content.interact.manual.click.likeRemove");
                return null;
            }
        }.executeOnExecutor(TEBApplication.getInstance().getNetworkExecutor(), new Void[0]);
    }

    public void trackLikeAdd(final Context context, final Article article, final boolean isFromDeepLink, final boolean isSearching, final String searchText, final boolean isFiltering, final String filterText, final String contentLanguage) {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                AnalyticsTracker.this.clearEventData();
                String contentOrigin = isFromDeepLink ? "deeplink" : isSearching ? "search." + searchText : isFiltering ? "filter." + filterText : "toc_main_list";
                String sectionString = article.getSectionId() != null ? article.getSectionId().toLowerCase() : "";
                String contentSearchString = ("article.|" + sectionString + "|" + Article.decodeTitle(article.getTitles(), 0)).toLowerCase().replace(",", "").replace(" ", "_");
                // Differs from trackLikeRemove only in the type and the event name.
                AnalyticsTracker.this.eventData = EventBuilder.instance.build(EventBuilder.instance.getLikeAddType(), null, "", article, TEBApplication.getInstance().getDeviceId(context, false), "", null, "", "", sectionString, contentSearchString, "", contentOrigin, contentLanguage);
                AnalyticsTracker.this.sendEvent("content.interact.manual.click.likeAdd");
                return null;
            }
        }.executeOnExecutor(TEBApplication.getInstance().getNetworkExecutor(), new Void[0]);
    }

    public void trackLanguageChange(final Context context, final Article article, final boolean isFromDeepLink, final boolean isSearching, final String searchText, final boolean isFiltering, final String filterText, final String contentLanguage) {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                AnalyticsTracker.this.clearEventData();
                String contentOrigin = isFromDeepLink ? "deeplink" : isSearching ? "search." + searchText : isFiltering ? "filter." + filterText : "toc_main_list";
                String sectionString = article.getSectionId() != null ? article.getSectionId().toLowerCase() : "";
                String contentSearchString = ("article.|" + sectionString + "|" + Article.decodeTitle(article.getTitles(), 0)).toLowerCase().replace(",", "").replace(" ", "_");
                // Shares getContentEventType with trackShareStart, so only the event name
                // separates the two. contentLanguage must be non-null because it is lowercased
                // here; trackShareStart passes it unchanged.
                AnalyticsTracker.this.eventData = EventBuilder.instance.build(EventBuilder.instance.getContentEventType(), null, "", article, TEBApplication.getInstance().getDeviceId(context, false), "", null, "", "", sectionString, contentSearchString, "", contentOrigin, contentLanguage.toLowerCase());
                AnalyticsTracker.this.sendEvent("content.interact.manual.click.languageChange");
                return null;
            }
        }.executeOnExecutor(TEBApplication.getInstance().getNetworkExecutor(), new Void[0]);
    }

    /**
     * article must be non-null. sectionString holds the lowercased section, or stays empty when
     * the article has none.
     */
    public void trackShareStart(final Context context, final Article article, final boolean isFromDeepLink, final boolean isSearching, final String searchText, final boolean isFiltering, final String filterText, final String contentLanguage) {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                String sectionString = "";
                AnalyticsTracker.this.clearEventData();
                // Origin precedence is the same as in the other content methods: deep link wins
                // over search, search over filter.
                String contentOrigin = isFromDeepLink ? "deeplink" : isSearching ? "search." + searchText : isFiltering ? "filter." + filterText : "toc_main_list";
                if (article.getSectionId() != null) {
                    sectionString = article.getSectionId().toLowerCase();
                }
                String contentSearchString = ("article.|" + sectionString + "|" + Article.decodeTitle(article.getTitles(), 0)).toLowerCase().replace(",", "").replace(" ", "_");
                // Same arguments and type as trackLanguageChange, except that contentLanguage is
                // passed as given.
                AnalyticsTracker.this.eventData = EventBuilder.instance.build(EventBuilder.instance.getContentEventType(), null, "", article, TEBApplication.getInstance().getDeviceId(context, false), "", null, "", "", sectionString, contentSearchString, "", contentOrigin, contentLanguage);
                AnalyticsTracker.this.sendEvent("content.interact.manual.click.shareStart");
                return null;
            }
        }.executeOnExecutor(TEBApplication.getInstance().getNetworkExecutor(), new Void[0]);
    }

    public void trackAudioResume(final Context context, final Article article, final float newValue) {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                if (article != null) {
                    AnalyticsTracker.this.clearEventData();
                    // Guarded like trackAudioPlay; the speed entry is added only when the article
                    // is present.
                    AnalyticsTracker.this.eventData = EventBuilder.instance.build(EventBuilder.instance.getAudioResumeType(), null, "", article, TEBApplication.getInstance().getDeviceId(context, false), "", null, "", "", article.getSectionId() != null ? article.getSectionId().toLowerCase() : "", "player.audio", "player", "", "");
                    AnalyticsTracker.this.eventData.put(EventBuilder.instance.getPlaybackSpeedKey(), AppUtils.millisToSecondsString((long) newValue));
                    AnalyticsTracker.this.sendEvent("audioItem.interact.manual.click.resume");
                }
                return null;
            }
        }.executeOnExecutor(TEBApplication.getInstance().getNetworkExecutor(), new Void[0]);
    }

    public void trackAudioSpeedChange(final Context context, final Article article, final float newValue) {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                AnalyticsTracker.this.clearEventData();
                AnalyticsTracker.this.eventData = EventBuilder.instance.build(EventBuilder.instance.getAudioSpeedChangeType(), null, "", article, TEBApplication.getInstance().getDeviceId(context, false), "", null, "", "", article.getSectionId() != null ? article.getSectionId().toLowerCase() : "", "player.audio", "player", "", "");
                // article must be non-null. The new speed is truncated by the long cast: 1.25
                // becomes 1 and 2.0 becomes 2.
                AnalyticsTracker.this.eventData.put(EventBuilder.instance.getPlaybackSpeedKey(), AppUtils.millisToSecondsString((long) newValue));
                AnalyticsTracker.this.sendEvent("audioItem.interact.manual.click.speedchange");
                return null;
            }
        }.executeOnExecutor(TEBApplication.getInstance().getNetworkExecutor(), new Void[0]);
    }

    public void trackAudioSingleLoop(final Context context, final Article article, final float newValue, final String singleLoopValue) {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                AnalyticsTracker.this.clearEventData();
                // article must be non-null. singleLoopValue goes sixth, unchanged, and the speed
                // entry is added afterwards as in the other audio methods.
                AnalyticsTracker.this.eventData = EventBuilder.instance.build(EventBuilder.instance.getAudioSingleLoopType(), null, "", article, TEBApplication.getInstance().getDeviceId(context, false), singleLoopValue, null, "", "", article.getSectionId() != null ? article.getSectionId().toLowerCase() : "", "player.audio", "player", "", "");
                AnalyticsTracker.this.eventData.put(EventBuilder.instance.getPlaybackSpeedKey(), AppUtils.millisToSecondsString((long) newValue));
                AnalyticsTracker.this.sendEvent("audioItem.interact.manual.click.singleloop");
                return null;
            }
        }.executeOnExecutor(TEBApplication.getInstance().getNetworkExecutor(), new Void[0]);
    }

    /**
     * A page of the table of contents. rubricUuid is "latest" for the first page and a section's
     * uuid otherwise, in the same "toc.|" content format trackSavedHighlightOpen uses.
     */
    public void trackSection(final Context context, final String rubricUuid) {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                AnalyticsTracker.this.clearEventData();
                // rubricUuid is used raw twice: tenth as given and eleventh after the toc.|
                // prefix. It is not lowercased, and a null value would give "toc.|null".
                AnalyticsTracker.this.eventData = EventBuilder.instance.build(EventBuilder.instance.getSectionType(), null, "0", null, TEBApplication.getInstance().getDeviceId(context, false), "", null, "", "", rubricUuid, "toc.|" + rubricUuid, "toc", "", "");
                AnalyticsTracker.this.trackScreenView();
                return null;
            }
        }.executeOnExecutor(TEBApplication.getInstance().getNetworkExecutor(), new Void[0]);
    }
}
