/*
 * Checks that BillingDataSource fails softly when there is no billing store to talk to under
 * Robolectric. A launched purchase reaches the listener as a consume error for the SKU, nothing is
 * reported purchased, and the purchase, token and SKU-detail lookups all stay empty.
 */
package com.priraro.hummingbird.reflection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import billing.BillingListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class BillingDataSourceTest {

    private static final String SKU = "com.priraro.hummingbird.cn.threemonth.002";

    @Test
    public void withoutAStoreNothingIsPurchased() {
        BillingDataSource source = BillingDataSource.getInstance(RuntimeEnvironment.getApplication(),
                new String[0], new String[]{SKU}, new String[0]);
        List<Object> purchased = new ArrayList<>();
        List<String> failed = new ArrayList<>();
        source.setBillingListener(new BillingListener() {
            @Override
            public void onPurchased(Object purchase) {
                purchased.add(purchase);
            }

            @Override
            public void onConsumeError(String sku, String message) {
                failed.add(sku);
            }
        });
        source.setAccountId("reader@example.com");

        source.launchBillingFlow(Robolectric.buildActivity(Activity.class).setup().get(), SKU);
        source.queryPurchases();
        // Runs the callbacks queued on the main looper, so both listener lists are complete before
        // the assertions read them.
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(purchased.isEmpty());
        // The launch and the query together must produce exactly one consume error, and it must
        // name SKU.
        assertEquals(Collections.singletonList(SKU), failed);
        // With nothing bought, the lookups give null rather than empty values, and the token and
        // detail objects hold a null value.
        assertNull(source.getPurchases(new String[]{SKU}, ""));
        assertNull(source.getPurchaseToken(SKU).getValue());
        assertNull(source.getSkuDetails(SKU).getValue());
    }
}
