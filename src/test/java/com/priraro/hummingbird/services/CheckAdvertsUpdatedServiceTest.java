/*
 * Runs CheckAdvertsUpdatedService against the ContentServer from StartHost, with jobs run through
 * the StartHost.JobHost shadow. It checks that the advert sync stores two adverts and marks each
 * one downloaded. Each advert's archive must also be unpacked so that an index.html exists under
 * the app's files folder in te/ followed by the advert's adcm id.
 */
package com.priraro.hummingbird.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.priraro.hummingbird.StartHost;
import com.priraro.hummingbird.utils.AppPreferences;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.util.List;

import app.database.ContentStore;
import app.model.Advert;
import network.api.AppConfigRepository;
import server.ContentServer;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = StartHost.JobHost.class)
public class CheckAdvertsUpdatedServiceTest {
    private ContentServer server;

    @Before
    public void setUp() throws Exception {
        // The server is started for each test and stopped in tearDown.
        server = StartHost.startServer();
        // The stored app config names the ad content URL, as after a start.
        AppPreferences.saveConfig(new AppConfigRepository().fetchAppConfig().execute().body());
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void manifestSyncStoresTheAdvertsAndUnpacksTheirArchives() throws Exception {
        Application app = RuntimeEnvironment.getApplication();

        // runJobs executes the work that startCheck handed to the job host, and the adverts are
        // read only after that.
        CheckAdvertsUpdatedService.startCheck(app, false);
        StartHost.runJobs();

        List<Advert> adverts = ContentStore.getInstance().getAdverts(app.getContentResolver());
        assertEquals(2, adverts.size());
        for (Advert advert : adverts) {
            assertTrue(advert.getAdId(), advert.isDownloaded());
            // BaseActivity shows file://<ad_local_path>/index.html.
            assertTrue(advert.getLocalPath(), new File(advert.getLocalPath(), "index.html").isFile());
            // Pins the unpack folder to te/ plus the adcm id (not the ad id) under getFilesDir().
            assertTrue(advert.getLocalPath().startsWith(app.getFilesDir() + "/te/" + advert.getAdcmId() + "/"));
        }
    }
}
