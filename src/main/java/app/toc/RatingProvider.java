/*
 * Handles Apptentive's rating request by opening the app store page named by the STORE_ID string
 * resource. It falls back to Apptentive's Message Center when that store has no URL. The resource
 * value must match an AppStore constant name exactly.
 */
package app.toc;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.apptentive.android.sdk.Apptentive;
import com.apptentive.android.sdk.module.rating.IRatingProvider;
import com.apptentive.android.sdk.module.rating.InsufficientRatingArgumentsException;
import com.priraro.hummingbird.R;
import com.priraro.hummingbird.TEBApplication;

import java.util.Map;

import app.model.AppStore;

public class RatingProvider implements IRatingProvider {

    @Override
    public String activityNotFoundMessage(Context context) {
        return null;
    }

    @Override
    public void startRating(Context context, Map<String, String> providerOptions)
            throws InsufficientRatingArgumentsException {
        String storeId = TEBApplication.getInstance().getResources().getString(R.string.STORE_ID);
        // Enum valueOf throws IllegalArgumentException when no constant has this exact name.
        final AppStore appStore = AppStore.valueOf(storeId);
        // TextUtils.isEmpty treats both null and "" as empty, so either one takes the Message
        // Center branch.
        if (!TextUtils.isEmpty(appStore.getUrl())) {
            Uri uri = Uri.parse(appStore.getUrl());
            Intent likeIng = new Intent(Intent.ACTION_VIEW, uri);
            context.startActivity(likeIng);
        } else {
            // The check reports through a callback; when it returns false, nothing is shown.
            Apptentive.canShowMessageCenter(new Apptentive.BooleanCallback() {
                @Override
                public void onFinish(boolean canShowMessageCenter) {
                    if (canShowMessageCenter) {
                        Apptentive.showMessageCenter(context);
                    }
                }
            });
        }
    }
}
