package com.priraro.hummingbird.wxapi;

import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;

/**
 * Saves an article's link to WeChat Favourites; same extras as WXShareActivity.
 */
public class WXShareFavourites extends WXShareActivity {
    @Override
    protected int getScene() {
        return SendMessageToWX.Req.WXSceneFavorite;
    }
}
