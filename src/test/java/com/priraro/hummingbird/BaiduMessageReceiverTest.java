/*
 * Delivers a notification's arrival and then its click to BaiduMessageReceiver, checking that the
 * click opens SplashActivity with a deep link built from the ids that came with the arrival.
 */
package com.priraro.hummingbird;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContextWrapper;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BaiduMessageReceiverTest {

    @Test
    public void clickedNotificationOpensTheArticleSavedOnArrival() {
        Application application = RuntimeEnvironment.getApplication();
        // A receiver is handed a wrapper of the application, not the application itself.
        ContextWrapper receiverContext = new ContextWrapper(application);
        BaiduMessageReceiver receiver = new BaiduMessageReceiver();

        // Only the arrival carries the JSON with issue_id 12 and article_id 34.
        receiver.onNotificationArrived(receiverContext, "Weekly edition", "A new article",
                "{\"issue_id\":\"12\",\"article_id\":\"34\"}");
        // The click's payload is null, so the deep link can come only from what the receiver saved
        // at arrival.
        receiver.onNotificationClicked(receiverContext, "Weekly edition", "A new article", null);

        // The start is recorded on the application, even though the receiver was given a wrapper.
        Intent started = shadowOf(application).getNextStartedActivity();
        assertEquals(SplashActivity.class.getName(), started.getComponent().getClassName());
        // The ids 12 and 34 appear in the link in the same order as issue and article in the JSON.
        assertEquals("gbr.baidu://deeplink/pushnotification/open_article/12/34", started.getDataString());
        // The test also expects the application's connection state to read 2 after the click.
        assertEquals(2, TEBApplication.getInstance().getConnectionState());
    }
}
