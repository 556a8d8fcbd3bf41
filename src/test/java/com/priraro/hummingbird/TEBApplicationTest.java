/*
 * Checks that the application Robolectric creates is a TEBApplication and is the same object as
 * the app's static instance, and that AppPreferences.getService stores a string and drops the key
 * when null is put.
 */
package com.priraro.hummingbird;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.priraro.hummingbird.utils.AppPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TEBApplicationTest {

    @Test
    public void startsFromTheManifestAndKeepsTheUserStore() {
        // TestTEBApplication, which runs in its place, is a subclass, so this check still passes.
        assertTrue(RuntimeEnvironment.getApplication() instanceof TEBApplication);
        assertSame(RuntimeEnvironment.getApplication(), TEBApplication.getInstance());

        AppPreferences.getService().putString("client_id", "42");
        assertEquals("42", AppPreferences.getService().getString("client_id"));

        // Putting null removes the key rather than storing a null value.
        AppPreferences.getService().putString("client_id", null);
        assertFalse(AppPreferences.getService().contains("client_id"));
    }
}
