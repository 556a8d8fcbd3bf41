/*
 * Checks that WXEntryActivity handles a WeChat login cancelled by the user. It must broadcast a
 * WechatLogged intent flagged as a cancel and carrying the error text for LoginRegisterFragment,
 * and then finish itself.
 */
package com.priraro.hummingbird.wxapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import app.article.LoginRegisterFragment;

@RunWith(RobolectricTestRunner.class)
public class WXEntryActivityTest {

    @Test
    public void cancelledWechatLoginIsBroadcastAsALoginError() {
        WXEntryActivity activity = Robolectric.buildActivity(WXEntryActivity.class).setup().get();
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.errCode = BaseResp.ErrCode.ERR_USER_CANCEL;
        resp.errStr = "cancelled";
        // onResp is called directly, as the WeChat SDK calls it when its login screen returns.
        activity.onResp(resp);

        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        // The last broadcast is taken, since others may have been sent while the activity started.
        Intent logged = sent.get(sent.size() - 1);
        assertEquals("com.priraro.hummingbird.WechatLogged", logged.getAction());
        assertTrue(logged.getBooleanExtra(LoginRegisterFragment.MODE_WECHAT_CANCELLING, false));
        assertEquals("cancelled", logged.getStringExtra(LoginRegisterFragment.KEY_ERROR_MESSAGE));
        assertTrue(activity.isFinishing());
    }
}
