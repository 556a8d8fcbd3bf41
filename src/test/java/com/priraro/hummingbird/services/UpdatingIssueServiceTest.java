/*
 * Runs UpdatingIssueService against the ContentServer from StartHost and checks what an issue sync
 * writes. New articles must be stored, a deleted one must be absent, and a run_application
 * broadcast flagged isTocArticleUpdate must be sent. A second test puts in a provider that refuses
 * deletes and expects the delete sync time to stay unsaved, so that the same changes are fetched
 * again next time.
 */
package com.priraro.hummingbird.services;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import com.priraro.hummingbird.StartHost;
import com.priraro.hummingbird.database.ECProvider;
import com.priraro.hummingbird.utils.AppPreferences;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

import app.database.ContentStore;
import app.database.ContentStoreTest;
import server.ContentServer;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = StartHost.JobHost.class)
public class UpdatingIssueServiceTest {
    private ContentServer server;

    @Before
    public void setUp() {
        server = StartHost.startServer();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void issueUpdateStoresNewArticlesAndReloadsTheContents() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // As TocFragment listens for the reload.
        List<Intent> received = new ArrayList<>();
        // The receiver is registered before the update starts, so the reload broadcast cannot be
        // sent before anyone listens.
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, new IntentFilter("run_application"), Context.RECEIVER_NOT_EXPORTED);

        UpdatingIssueService.startIssueUpdate(app, false, "", "");
        StartHost.runJobs();
        // Robolectric delivers broadcasts on the main looper, so received is only filled after
        // idle().
        shadowOf(Looper.getMainLooper()).idle();

        ContentStore store = ContentStore.getInstance();
        assertTrue(store.hasArticle(app.getContentResolver(), "harbour-cranes"));
        assertTrue(store.hasArticle(app.getContentResolver(), "repair-shops"));
        // festival-postponed is in the sync's deleted list (see ArticleRepositoryTest), so it must
        // not be stored.
        assertFalse(store.hasArticle(app.getContentResolver(), "festival-postponed"));
        assertTrue(received.stream().anyMatch(i -> i.getBooleanExtra("isTocArticleUpdate", false)));
    }

    @Test
    public void aSyncWhoseChangesCouldNotBeWrittenIsFetchedAgainNextTime() throws Exception {
        // Registers ContentStoreTest.DeleteRefusingProvider under ECProvider.AUTHORITY, so
        // resolver calls to that authority in this test reach it.
        Robolectric.setupContentProvider(ContentStoreTest.DeleteRefusingProvider.class, ECProvider.AUTHORITY);

        // The stand-in's contents include a deleted article, so the sync has deletes to write.
        UpdatingIssueService.startIssueUpdate(RuntimeEnvironment.getApplication(), false, "", "");
        StartHost.runJobs();

        // The delete sync time must stay unset, so that the next sync asks for the deletes that
        // could not be written.
        assertFalse(AppPreferences.getPreferences().contains("TocDeleteArticleSyncTime"));
    }
}
