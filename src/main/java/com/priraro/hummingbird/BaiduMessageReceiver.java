/*
 * Receives callbacks from the Baidu push service and turns a tapped notification into an app
 * launch. A successful bind hands the channel id to the subscription manager. Each arriving
 * notification stores its custom-content JSON in shared preferences under one key. When a
 * notification is tapped without its own content, that stored copy is used; its issue, article or
 * subscription fields pick a deep link for SplashActivity, and the stored copy is then reset. The
 * tag and unbind callbacks only log.
 */
package com.priraro.hummingbird;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.text.TextUtils;

import com.baidu.android.pushservice.PushMessageReceiver;
import com.priraro.hummingbird.utils.AppPreferences;

import app.analytics.Analytics;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

public class BaiduMessageReceiver extends PushMessageReceiver
{
	@Override
	public void onBind(Context context, int errorCode, String appid, String userId, String channelId, String requestId) {
        Timber.i("onBind errorCode=" + errorCode + " appid=" + appid
                + " userId=" + userId + " channelId=" + channelId
                + " requestId=" + requestId);
        // Only a zero error code registers the channel id; any other code is logged and nothing
        // else happens.
        if (errorCode == 0) {
            TEBApplication.getInstance().getSubscriptionManager().registerPushNotifications(channelId);
        }
    }
    /**
     * 接收透传消息的函数。
     * @param context 上下文
     * @param message 推送的消息
     * @param customContentString 自定义内容,为空或者json字符串
     */
    @Override
    public void onMessage(Context context, String message,
                          String customContentString) {
        String messageString = "透传消息 message=\"" + message
                + "\" customContentString=" + customContentString;
        Timber.i(messageString);
        // 自定义内容获取方式，mykey对应透传消息推送时自定义内容中设置的键
        if (!TextUtils.isEmpty(customContentString)) {
            JSONObject customJson = null;
            try {
                customJson = new JSONObject(customContentString);
                if (!customJson.isNull("mykey")) {
                    customJson.getString("mykey");
                }
            } catch (JSONException e) {
                // Content that is not valid JSON only prints a stack trace.
                e.printStackTrace();
            }
        }
    }

    /*
     * 接收通知到达的函数。
     *
     * @param context  上下文
     *
     * @param title    推送的通知的标题
     *
     * @param description  推送的通知的描述
     *
     * @param customContentString  自定义内容,为空或者json字符串
     */
    @Override
    public void onNotificationArrived(Context context, String title,
                                      String description, String customContentString) {
        // commit writes synchronously, so the content is stored before the click callback reads
        // it; a null value removes the key, as SharedPreferences does for putString with null.
        SharedPreferences.Editor editor = AppPreferences.getPreferences().edit();
        editor.putString(AppPreferences.baiduCustomContentKey, customContentString);
        editor.commit();
        String notifyString = "通知到达 onNotificationArrived  title=\"" + title
                + "\" description=\"" + description + "\" customContent="
                + customContentString;
        Timber.d(notifyString);

        // 自定义内容获取方式，mykey对应通知推送时自定义内容中设置的键
        if (!TextUtils.isEmpty(customContentString)) {
            JSONObject customJson = null;
            try {
                customJson = new JSONObject(customContentString);
                if (!customJson.isNull("mykey")) {
                    customJson.getString("mykey");
                }
            } catch (JSONException e) {
                // Malformed custom content is only printed, so the stored raw string is still kept
                // for the click handler.
                e.printStackTrace();
            }
        }
    }

    /**
     * 接收通知点击的函数。
     *
     * @param context  上下文
     * @param title    推送的通知的标题
     * @param description  推送的通知的描述
     * @param customContentString  自定义内容,为空或者json字符串
     */
    @Override
    public void onNotificationClicked(Context context, String title,
                                      String description, String customContentString) {
        SharedPreferences pref = AppPreferences.getPreferences();
        // Fall back to the custom content saved when the notification arrived
        if(TextUtils.isEmpty(customContentString) && pref.contains(AppPreferences.baiduCustomContentKey) && !pref.getString(AppPreferences.baiduCustomContentKey,"?").equals("")){
            customContentString = pref.getString(AppPreferences.baiduCustomContentKey, "?");
        }
        String notifyString = "通知点击 title=\"" + title + "\" description=\""
                + description + "\" customContent=" + customContentString;
        Timber.i(notifyString);
        // All three stay at their defaults when the content is empty or fails to parse, and then
        // the splash screen starts with no data.
        String mIssueId = null, mArticleId = null;
        boolean isSubscription = false;

        if (!TextUtils.isEmpty(customContentString)) {
            JSONObject customJson = null;
            try {
                customJson = new JSONObject(customContentString);
                Timber.i("Baidu Json object : " + customContentString.toString());
                // A missing key and an explicit JSON null both give null; a non-null value is
                // turned into a string, so {"issue_id":12} gives "12".
                mIssueId = customJson.isNull("issue_id") ? null : customJson.getString("issue_id");
                mArticleId = customJson.isNull("article_id") ? null : customJson.getString("article_id");
                // Any non-null value marks a subscription link, so even {"subscription":false}
                // sets the flag.
                isSubscription = !(customJson.isNull("subscription"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        Intent launchIntent = new Intent(context, SplashActivity.class);

        if (mIssueId != null && mArticleId == null) {
            launchIntent.setData(Uri.parse("gbr.baidu://deeplink/pushnotification/open_issue/" + mIssueId));
        } else if (mIssueId != null && mArticleId != null) {
            launchIntent.setData(Uri.parse("gbr.baidu://deeplink/pushnotification/open_article/" + mIssueId + "/" + mArticleId));
        } else if(isSubscription){
            launchIntent.setData(Uri.parse("gbr.baidu://com.priraro.hummingbird/subscription"));
        }

        // NEW_TASK is required to start an activity from a receiver context; combined with
        // CLEAR_TASK it also drops any existing task, so the splash screen always starts a fresh
        // stack.
        launchIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK
				| Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        
        // A receiver's context is not the application, so the instance is looked up; a deep link
        // marks the launch as a push link (connection state 2), as SplashActivity does.
        TEBApplication application = TEBApplication.getInstance();
        if (launchIntent.getData() != null) application.setConnectionState(2);

        context.startActivity(launchIntent);

        // The page view is recorded under the notification title, whether or not a deep link was
        // set.
        Analytics.getInstance().trackPageView(application.getDeviceId(context, true), title);

        // Resetting to "" rather than removing still blocks the fallback above, which skips empty
        // values, so a later tap without content cannot reuse this notification's data.
        SharedPreferences.Editor editor = AppPreferences.getPreferences().edit();
        editor.putString(AppPreferences.baiduCustomContentKey, "");
        editor.commit();
    }

    /**
     * setTags() 的回调函数。
     *
     * @param context 上下文
     * @param errorCode 错误码
     * @param successTags 设置成功的tag
     * @param failTags 设置失败的tag
     * @param requestId 分配给对云推送的请求的id
     */
    @Override
    public void onSetTags(Context context, int errorCode,
                          List<String> successTags, List<String> failTags, String requestId) {
        // The tag and unbind callbacks only log their results; a failed request is not retried.
        String responseString = "onSetTags errorCode=" + errorCode
                + " sucessTags=" + successTags + " failTags=" + failTags
                + " requestId=" + requestId;
        Timber.i(responseString);
    }

    /**
     * delTags() 的回调函数。
     *
     * @param context 上下文
     * @param errorCode 错误码
     * @param successTags 成功删除的tag
     * @param failTags 删除失败的tag
     * @param requestId 分配给对云推送的请求的id
     */
    @Override
    public void onDelTags(Context context, int errorCode,
                          List<String> successTags, List<String> failTags, String requestId) {
        String responseString = "onDelTags errorCode=" + errorCode
                + " sucessTags=" + successTags + " failTags=" + failTags
                + " requestId=" + requestId;
        Timber.i(responseString);
    }

    /**
     * listTags() 的回调函数。
     *
     * @param context 上下文
     * @param errorCode 错误码
     * @param tags 当前应用设置的所有tag。
     * @param requestId 分配给对云推送的请求的id
     */
    @Override
    public void onListTags(Context context, int errorCode, List<String> tags,
                           String requestId) {
        String responseString = "onListTags errorCode=" + errorCode + " tags="
                + tags;
        Timber.i(responseString);
    }

    /**
     * PushManager.stopWork() 的回调函数。
     *
     * @param context 上下文
     * @param errorCode 错误码
     * @param requestId 分配给对云推送的请求的id
     */
    @Override
    public void onUnbind(Context context, int errorCode, String requestId) {
        String responseString = "onUnbind errorCode=" + errorCode
                + " requestId = " + requestId;
        Timber.i(responseString);
    }
}
