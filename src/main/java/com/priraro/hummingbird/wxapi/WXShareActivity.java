package com.priraro.hummingbird.wxapi;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.TextUtils;

import com.priraro.hummingbird.TEBApplication;
import com.priraro.hummingbird.utils.AppUtils;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.File;

import app.base.BaseActivity2;
import app.model.Article;
import app.model.LocalizedStrings;

/**
 * Shares an article's link to a WeChat chat, then closes. Extras: "article" (the Article),
 * "article_url" (the share link) and, optionally, "imageFileName" (the article's image, whose
 * downloaded copy under files/te/<folder>/ becomes the thumbnail). The title and rubric are taken
 * in the reader's language.
 */
public class WXShareActivity extends Activity {
    private static final int THUMB_SIZE = 150;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Article article = (Article) getIntent().getSerializableExtra("article");
        WXWebpageObject page = new WXWebpageObject();
        page.webpageUrl = getIntent().getStringExtra("article_url");
        WXMediaMessage message = new WXMediaMessage(page);
        if (article != null) {
            int language = BaseActivity2.getLanguageIndex();
            message.title = AppUtils.htmlToSpanned(Article.decodeTitle(article.getTitles(), language)).toString();
            message.description = AppUtils.htmlToSpanned(Article.decodeRubric(article.getRubrics(), language)).toString();
            Bitmap thumb = loadThumbnail(article.getFolder(), getIntent().getStringExtra("imageFileName"));
            if (thumb != null) {
                message.setThumbImage(thumb);
            }
        }
        SendMessageToWX.Req request = new SendMessageToWX.Req();
        request.transaction = "webpage" + System.currentTimeMillis();
        request.message = message;
        request.scene = getScene();
        WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID", false).sendReq(request);
        finish();
    }

    /**
     * Where the link goes: a chat here; Moments and Favourites in the subclasses.
     */
    protected int getScene() {
        return SendMessageToWX.Req.WXSceneSession;
    }

    /**
     * The image name is either a plain file name or the paragraph's per-language JSON, read in
     * English. Null when no downloaded copy exists.
     */
    private Bitmap loadThumbnail(String folder, String imageFileName) {
        if (TextUtils.isEmpty(imageFileName)) {
            return null;
        }
        String name = LocalizedStrings.decodeImageUrl(imageFileName, 0);
        File file = new File(TEBApplication.getInstance().getFilesDir(), "te" + File.separator + folder
                + File.separator + new File(name != null ? name : imageFileName).getName());
        Bitmap image = file.exists() ? BitmapFactory.decodeFile(file.getPath()) : null;
        return image == null ? null : Bitmap.createScaledBitmap(image, THUMB_SIZE, THUMB_SIZE, true);
    }
}
