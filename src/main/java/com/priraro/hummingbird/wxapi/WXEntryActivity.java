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
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import org.json.JSONObject;

import api.SubscriptionManager;
import app.article.LoginRegisterFragment;
import app.tasks.WechatAccessTokenTask;

import timber.log.Timber;

/**
 * WeChat's callback activity for the login request (SendAuth). The authorization code is traded on
 * the server for the account, which then logs in as a WeChat user; the outcome is broadcast as
 * com.priraro.hummingbird.WechatLogged, which BaseActivity2.registerLoginReceiver listens for.
 */
public class WXEntryActivity extends Activity implements IWXAPIEventHandler {

    public static final String ACTION_WECHAT_LOGGED = "com.priraro.hummingbird.WechatLogged";

    private IWXAPI api;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        api = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID", false);
        // An intent that is not from WeChat is not handled, and the activity just closes.
        if (!api.handleIntent(getIntent(), this)) {
            finish();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        api.handleIntent(intent, this);
    }

    @Override
    public void onReq(BaseReq req) {
        finish();
    }

    @Override
    public void onResp(BaseResp resp) {
        Timber.i("WECHAT SDK -> onResp type " + resp.getType() + " errCode " + resp.errCode);
        if (resp.getType() == ConstantsAPI.COMMAND_SENDAUTH) {
            if (resp.errCode == BaseResp.ErrCode.ERR_OK) {
                new WechatAccessTokenTask().executeOnExecutor(TEBApplication.getInstance().getThreadPool(),
                        ((SendAuth.Resp) resp).code, new LoginFlow());
            } else {
                // Cancelled or denied in WeChat: the error text is WeChat's own when it gives one.
                sendLoginResult(false, TextUtils.isEmpty(resp.errStr)
                        ? TEBApplication.getInstance().getString(R.string.error_message_failure) : resp.errStr);
            }
        }
        finish();
    }

    /**
     * success false sets the cancelling flag and carries the message, as the receivers read them.
     */
    static void sendLoginResult(boolean success, String errorMessage) {
        Intent intent = new Intent(ACTION_WECHAT_LOGGED);
        intent.setPackage(TEBApplication.getInstance().getPackageName());
        intent.putExtra(LoginRegisterFragment.MODE_WECHAT_CANCELLING, !success);
        if (!success) {
            intent.putExtra(LoginRegisterFragment.KEY_ERROR_MESSAGE, errorMessage);
        }
        TEBApplication.getInstance().sendBroadcast(intent);
    }

    /**
     * The server's answer names the account and the WeChat identity. The account's password is
     * derived from the union id, as the voucher screen derives it, and the usual login runs with
     * this object as the WeChat listener.
     */
    private static class LoginFlow implements WechatAccessTokenTask.AccessTokenListener, SubscriptionManager.WechatListener {

        @Override
        public void onAccessToken(JSONObject response) {
            JSONObject user = response == null ? null : response.optJSONObject("user");
            String unionId = response == null ? "" : response.optString("unionid");
            if (user == null || TextUtils.isEmpty(user.optString("id")) || TextUtils.isEmpty(unionId)) {
                sendLoginResult(false, response == null || TextUtils.isEmpty(response.optString("message"))
                        ? TEBApplication.getInstance().getString(R.string.error_message_failure) : response.optString("message"));
                return;
            }
            AppPreferences.getService().putString("wechat_union_id", unionId);
            AppPreferences.getService().putString("nickname", response.optString("nickname"));
            AppPreferences.getPreferences().edit().putString("imageUrlWechat", response.optString("headimgurl")).apply();
            TEBApplication.getInstance().getSubscriptionManager().setWechatListener(this);
            SubscriptionManager.fetchAuthorizationCode(user.optString("id"), "YOUR_WECHAT_PASSWORD_SALT" + unionId);
        }

        @Override
        public void onWechatResult(boolean success, boolean isSubscribed, String error) {
            sendLoginResult(success, TextUtils.isEmpty(error)
                    ? TEBApplication.getInstance().getString(R.string.error_message_failure) : error);
        }
    }
}
