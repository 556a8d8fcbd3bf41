/*
 * Checks under Robolectric that MyFirebaseMessagingService turns a Firebase data message into a
 * posted notification. The message carries issue, article, title and body keys, and tapping the
 * notification must open SplashActivity with a deep link that names the article.
 */
package com.priraro.hummingbird.firebase;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.google.firebase.messaging.RemoteMessage;
import com.priraro.hummingbird.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MyFirebaseMessagingServiceTest {

    @Test
    public void dataMessageBecomesNotificationThatOpensTheArticle() {
        // setupService creates the service and runs its onCreate, so onMessageReceived is called
        // on a service that already has a working context.
        MyFirebaseMessagingService service = Robolectric.setupService(MyFirebaseMessagingService.class);

        service.onMessageReceived(new RemoteMessage.Builder("sender@fcm.googleapis.com")
                .addData("issue_id", "12").addData("article_id", "34")
                .addData("title", "Weekly edition").addData("body", "A new article").build());

        NotificationManager manager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
        // The test expects the service to post under notification id 0, which is the id the
        // Robolectric shadow is asked for here.
        Notification notification = shadowOf(manager).getNotification(0);
        assertEquals("Weekly edition", notification.extras.getString(Notification.EXTRA_TITLE));
        Intent opened = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(SplashActivity.class.getName(), opened.getComponent().getClassName());
        // The link carries the issue id and then the article id from the data: 12 and 34 give a
        // path ending in open_article/12/34.
        assertEquals("gbr.gcm://deeplink/pushnotification/open_article/12/34", opened.getDataString());
    }
}
