package com.priraro.hummingbird;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class AppRegisterTest {

    @Test
    public void wechatRefreshBroadcastRegistersTheAppWithTheSdk() {
        Application app = RuntimeEnvironment.getApplication();

        // As WeChat sends it to the receiver the manifest declares.
        app.sendBroadcast(new Intent("com.tencent.mm.plugin.openapi.Intent.ACTION_REFRESH_WXAPP").setPackage(app.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();

        // The SDK logs through android.util.Log. Without WeChat installed, registerApp stops at
        // its check of WeChat's signing certificate and returns false.
        assertTrue(ShadowLog.getLogsForTag("MicroMsg.SDK.WXApiImplV10").stream()
                .anyMatch(log -> log.msg.contains("register app failed")));
    }
}
