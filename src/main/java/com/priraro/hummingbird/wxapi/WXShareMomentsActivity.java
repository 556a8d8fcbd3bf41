package com.priraro.hummingbird.wxapi;

import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;

/**
 * Shares an article's link to WeChat Moments; same extras as WXShareActivity.
 */
public class WXShareMomentsActivity extends WXShareActivity {
    @Override
    protected int getScene() {
        return SendMessageToWX.Req.WXSceneTimeline;
    }
}
