/*
 * Turns incoming push data messages into a tappable system notification and passes each new
 * registration token to the app's subscription config. onMessageReceived reads the issue ID,
 * article ID, title, body and a subscription marker from the data map. Only when both title and
 * body are present does it call showNotification, which picks a deep-link URI for SplashActivity
 * from those fields. The subscriptionPending flag is shared state: onMessageReceived sets it and
 * the next showNotification clears it, so it can outlive a message that showed nothing.
 * showNotification assigns notificationManager before createNotificationChannel reads it, so that
 * order must be kept.
 */
package com.priraro.hummingbird.firebase;

import android.annotation.TargetApi;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.priraro.hummingbird.R;
import com.priraro.hummingbird.SplashActivity;
import com.priraro.hummingbird.TEBApplication;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    /**
     * Used both when the channel is created and by setChannelId on the builder, so the two always
     * name the same channel.
     */
    private static final String NOTIFICATION_CHANNEL_ID = "com.priraro.hummingbird.notification.channel";

    private NotificationManager notificationManager;
    /**
     * Set by any message carrying a "subscription" key and cleared only when a notification is
     * built. If that message lacked a title or body, the flag stays true and redirects the next
     * shown notification to the subscription link.
     */
    private boolean subscriptionPending;

    public MyFirebaseMessagingService() {
        this.subscriptionPending = false;
    }

    /**
     * Called only from showNotification on API 26 and above, after notificationManager is
     * assigned. An existing channel is reused untouched, so the settings below only apply the
     * first time the channel is created on a device.
     */
    @TargetApi(Build.VERSION_CODES.O)
    private void createNotificationChannel() {

        if (notificationManager.getNotificationChannel(NOTIFICATION_CHANNEL_ID) == null) {

            // Create the NotificationChannel

            String name = "EconomistNotification";
            String description = "Article Notification";
            int importance = NotificationManager.IMPORTANCE_DEFAULT;


            NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, name, importance);
            channel.setDescription(description);

            channel.enableLights(true);

            channel.setLightColor(Color.RED);

            channel.enableVibration(true);

            // The platform reads this array as alternating off and on durations in milliseconds,
            // starting with the delay before the first vibration.
            channel.setVibrationPattern(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400});

            notificationManager.createNotificationChannel(channel);
            Timber.d("createChannel: New channel created for notification");
        } else {
            Timber.d("createChannel: Existing channel reused for notfication");

        }


    }

    private void showNotification(String notificationTitle, String notificationBody, String issueID, String articleID) {
        Intent intent = new Intent(this, SplashActivity.class);
        Uri intentUri = null;

        // The subscription flag takes priority over any IDs. An issue ID alone gives an open_issue
        // link, and both IDs give open_article. With no issue ID, even if an article ID is
        // present, the URI stays null and SplashActivity opens with no data.
        if (this.subscriptionPending) {
            this.subscriptionPending = false;
            intentUri = Uri.parse("gbr.gcm://com.priraro.hummingbird/subscription");
        } else if (issueID != null && articleID == null) {
            intentUri = Uri.parse("gbr.gcm://deeplink/pushnotification/open_issue/" + issueID);
        } else if (issueID != null && articleID != null) {
            intentUri = Uri.parse("gbr.gcm://deeplink/pushnotification/open_article/" + issueID + "/" + articleID);
        }
        intent.setData(intentUri);
        // CLEAR_TASK together with NEW_TASK starts SplashActivity in a fresh task, removing any
        // activities already open in the app.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP
                | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        PendingIntent pIntent = null;
        // Android 12 and above require an explicit mutability flag, so FLAG_MUTABLE is passed
        // there; older versions use FLAG_ONE_SHOT, which makes the intent usable once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            pIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_MUTABLE);
        } else {
            pIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_ONE_SHOT);
        }

        Bitmap icon = BitmapFactory.decodeResource(getResources(),
                R.mipmap.ic_launcher);


        // Must be assigned before the channel check below, which calls methods on this field.
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createNotificationChannel();
        }

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
                .setLargeIcon(icon)
                .setSmallIcon(R.drawable.notification_icon)
                .setContentTitle(notificationTitle)
                .setAutoCancel(true)
                .setSound(defaultSoundUri)
                .setContentIntent(pIntent);


        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationBuilder.setChannelId(NOTIFICATION_CHANNEL_ID);
        }

        // Big-text style lets the full body show when the notification is expanded; the plain
        // content text below is the collapsed one-line form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
            bigTextStyle.bigText(notificationBody);
            notificationBuilder.setStyle(bigTextStyle);
        }
        notificationBuilder.setContentText(notificationBody);


        // Every notification uses ID 0, so each new one replaces the one shown before instead of
        // stacking.
        notificationManager.notify(0, notificationBuilder.build());
    }


    private void saveToken(String token) {
        // The paywall config is null until the app config has been loaded; the token is then not kept.
        app.config.SubscriptionConfig config = TEBApplication.getInstance().getSubscriptionConfig();
        if (config != null) {
            config.setFirebaseToken(token);
        }
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {

        String from = remoteMessage.getFrom();
        Timber.tag("MyFirebaseMsgService").i("From: " + from);

        // Only the data payload is read; a message with no data entries produces no notification
        // from this method.
        if (remoteMessage.getData().size() > 0) {
            Timber.tag("MyFirebaseMsgService").i("" + "Message data payload: " + remoteMessage.getData());
            try {
                // Every key is read from this JSONObject. isNull is true both for a missing key
                // and a JSON null, while "subscription" is tested with has, so any value under
                // that key sets the flag.
                JSONObject jsonObject = new JSONObject(remoteMessage.getData());
                Timber.i("GCM Json object : " + remoteMessage.getData().toString());

                String issueID = null;
                String articleID = null;
                String notificationTitle = null;
                String notificationBody = null;

                if (!jsonObject.isNull("issue_id")) {

                    issueID = jsonObject.getString("issue_id");
                }

                if (!jsonObject.isNull("article_id")) {
                    articleID = jsonObject.getString("article_id");
                }
                if (!jsonObject.isNull("title")) {
                    notificationTitle = jsonObject.getString("title");
                }
                if (!jsonObject.isNull("body")) {
                    notificationBody = jsonObject.getString("body");
                    Timber.tag("MyFirebaseMsgService").i("Message Notification Body: " + notificationBody);
                }
                if (jsonObject.has("subscription")) {
                    Timber.tag("MyFirebaseMsgService").i("DeepLink Subscription");
                    this.subscriptionPending = true;
                }

                // For example, a message with title and subscription but no body shows nothing and
                // leaves subscriptionPending true.
                if (notificationTitle != null && notificationBody != null) {
                    showNotification(notificationTitle, notificationBody, issueID, articleID);
                }

            } catch (JSONException e) {
                // The message is dropped after the stack trace is printed; any flag set before the
                // exception stays set.
                e.printStackTrace();
            }
        }


    }


    @Override
    public void onNewToken(String refreshedToken) {
        // Called by the messaging library whenever the registration token is issued or rotated.
        super.onNewToken(refreshedToken);
        saveToken(refreshedToken);
    }


}
