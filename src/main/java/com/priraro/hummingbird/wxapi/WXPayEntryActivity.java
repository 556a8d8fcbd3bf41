/*
 * Receives WeChat Pay's result intents and turns them into one broadcast for the rest of the app.
 * The SDK's handleIntent routes a pay response to onResp. A failed or cancelled payment is
 * broadcast at once. A successful one registers a PaymentFlow on the SubscriptionManager before
 * asking the server to add the subscription, so the server's answer reaches that listener, which
 * then broadcasts. The activity finishes right after onResp, whatever the outcome.
 */
package com.priraro.hummingbird.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.priraro.hummingbird.R;
import com.priraro.hummingbird.TEBApplication;
import com.priraro.hummingbird.utils.AppPreferences;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import api.SubscriptionManager;

import timber.log.Timber;

/**
 * WeChat's callback activity for WeChat Pay (the PayReq sent by BaseActivity.sendWechatPayment).
 * A paid order is confirmed with the server before it counts; the outcome is broadcast as
 * com.priraro.hummingbird.WechatPayment with the extras wechat_error and
 * wechat_subscription_message.
 */
public class WXPayEntryActivity extends Activity implements IWXAPIEventHandler {

    public static final String ACTION_WECHAT_PAYMENT = "com.priraro.hummingbird.WechatPayment";

    private IWXAPI api;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        api = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID", false);
        // handleIntent returns false for an intent it cannot parse, so nothing would ever call
        // onResp and the activity closes itself.
        if (!api.handleIntent(getIntent(), this)) {
            finish();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent keeps getIntent in step with the newest intent when WeChat reuses this
        // activity instead of creating it.
        setIntent(intent);
        api.handleIntent(intent, this);
    }

    @Override
    public void onReq(BaseReq req) {
        // Requests coming from WeChat are not served here; the activity just closes.
        finish();
    }

    @Override
    public void onResp(BaseResp resp) {
        Timber.i("WECHAT SDK -> pay onResp errCode " + resp.errCode);
        // Responses of any other type are ignored, but the activity still finishes below.
        if (resp.getType() == ConstantsAPI.COMMAND_PAY_BY_WX) {
            if (resp.errCode == BaseResp.ErrCode.ERR_OK) {
                // The plan is the billing cycle ("3" or "12") stored when the payment started.
                TEBApplication.getInstance().getSubscriptionManager().setPaymentListener(new PaymentFlow());
                // A missing billing cycle is sent as an empty string.
                SubscriptionManager.addWechatSubscription(AppPreferences.getService().getString("client_id"),
                        AppPreferences.getPreferences().getString("billing_cycle_temporary", ""), resp.openId);
            } else {
                // When WeChat gives no error text, the app's own subscription error is used.
                sendPaymentResult(false, TextUtils.isEmpty(resp.errStr)
                        ? TEBApplication.getInstance().getString(R.string.de_subscription_error) : resp.errStr);
            }
        }
        // Finishing does not cut off the server call: PaymentFlow is static, so it holds no
        // reference to this activity and broadcasts through the application.
        finish();
    }

    static void sendPaymentResult(boolean success, String message) {
        Intent intent = new Intent(ACTION_WECHAT_PAYMENT);
        intent.setPackage(TEBApplication.getInstance().getPackageName());
        // wechat_error is the inverse of success, and the message is attached in both cases.
        intent.putExtra("wechat_error", !success);
        intent.putExtra("wechat_subscription_message", message);
        TEBApplication.getInstance().sendBroadcast(intent);
    }

    private static class PaymentFlow implements SubscriptionManager.PaymentListener {
        @Override
        public void onPaymentResult(boolean success, String productId, String aliPayAmount, String feeType) {
            // The listener removes itself first, so it handles exactly one result and is not
            // reused by a later payment.
            TEBApplication.getInstance().getSubscriptionManager().setPaymentListener(null);
            sendPaymentResult(success, TEBApplication.getInstance().getString(success
                    ? R.string.subscription_user_active : R.string.wechat_subscription_info_failed_message));
        }
    }
}
