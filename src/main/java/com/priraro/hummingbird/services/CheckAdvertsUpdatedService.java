/*
 * Checks the CMS for a changed advertisement manifest in a background JobIntentService and mirrors
 * it into the local content store and the app's files directory. onHandleWork first stores the ad
 * collection link if none is saved. It then requests the signed manifest and, unless a forced
 * update was requested, compares its Last-Modified header with the date kept in preferences. A
 * newer manifest goes to syncAdverts, which either builds the slot and its adverts from scratch or
 * diffs the JSON adverts against stored rows: it downloads zip archives for new, changed or
 * missing adverts, deletes rows that left the manifest and gives random-position adverts a cyclic
 * order from a random offset. The date is saved only after a sync ran.
 */
package com.priraro.hummingbird.services;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.RemoteException;
import android.text.TextUtils;

import androidx.core.app.JobIntentService;

import com.priraro.hummingbird.TEBApplication;
import com.priraro.hummingbird.database.ECProvider;
import com.priraro.hummingbird.utils.AppPreferences;
import com.priraro.hummingbird.utils.AppUtils;

import app.database.ContentStore;
import app.database.ProjectionMaps;
import app.model.Advert;
import app.model.AdSlot;
import network.api.CmsServiceProvider;

import retrofit2.Response;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

/**
 * Inserts and updates through ContentStore are followed by applyPendingOperations with the
 * application's ContentResolver, and each read that needs a just-written row comes after that
 * call.
 */
public class CheckAdvertsUpdatedService extends JobIntentService {

    /**
     * The only instance state. It is set per work item in onHandleWork and read by
     * fetchAdContentManifest; JobIntentService handles work items one at a time on its background
     * thread, so each run sees its own value.
     */
    private boolean forceUpdate;

    public CheckAdvertsUpdatedService() {
        super();
    }

    /**
     * Drops the advert from the application-wide cache that cacheItem filled in syncAdverts.
     * syncAdverts calls it in its per-advert finally and before stopping on an advert without id.
     */
    private void releaseAdvert(Advert advert) {
        TEBApplication.getInstance().removeCachedItem(advert);
    }

    /**
     * Helper method to start the service
     */
    public static void startCheck(Context context, boolean forceUpdate) {
        // The force flag travels as a boolean extra under the key Last-Modified; onHandleWork
        // reads it back with the same key and defaults to false.
        Intent intent = new Intent(context, CheckAdvertsUpdatedService.class);
        intent.putExtra("Last-Modified", forceUpdate);
        // JobIntentService requires every enqueue for one service class to use the same job id,
        // here 1004. The work is queued and handled later on the service's background thread, not
        // during this call.
        JobIntentService.enqueueWork(context, CheckAdvertsUpdatedService.class, 1004, intent);
    }

    @Override
    protected void onHandleWork(Intent intent) {
        // A null intent does nothing and leaves forceUpdate unchanged. The link step runs before
        // the manifest check, and both make their network calls synchronously on the worker
        // thread.
        if (intent != null) {
            forceUpdate = intent.getBooleanExtra("Last-Modified", false);
            saveAdContentUrlIfMissing();
            fetchAdContentManifest();
        }
    }

    private void saveAdContentUrlIfMissing() {
        // An empty or absent preference value counts as missing. Once a link is stored, this
        // method makes no network call on later runs.
        String adContentUrl = AppPreferences.getPreferences().getString(AppPreferences.adContentUrlKey, "");
        if (TextUtils.isEmpty(adContentUrl)) {
            JSONObject resultJson = fetchAdContentJson();
            // Nothing is saved when the JSON could not be fetched or lacks
            // _links.v2_ad_collection.href, so the lookup repeats on the next run. commit writes
            // synchronously, so the value is stored before the manifest request starts.
            if (resultJson != null && getAdCollectionHref(resultJson) != null) {
                SharedPreferences.Editor edit = AppPreferences.getPreferences().edit();
                edit.putString(AppPreferences.adContentUrlKey, getAdCollectionHref(resultJson));
                edit.commit();
            }
        }
    }

    private void fetchAdContentManifest() {
        try {
            CmsServiceProvider cmsServiceProvider = new CmsServiceProvider();

            // execute runs the request on this worker thread. The response is used for its
            // Last-Modified header and, when a sync follows, for its body.
            Response<ResponseBody> response = cmsServiceProvider.fetchSigned().execute();
            // Without a Last-Modified header no sync is attempted, and only the body is closed
            // below.
            if (response != null && response.headers() != null && response.headers().get("Last-Modified") != null) {

                if (!forceUpdate) {
                    //true if last_modified in response is higher than last_modified in preferences
                    boolean updateAdContentManifest = false;
                    // Both dates become epoch milliseconds, with -1 standing for no saved date.
                    // For example, a response of 2000 against a stored 1000 triggers a sync, while
                    // 2000 against 2000 skips it.
                    long responseLastModified = AppUtils.parseHttpDate(response.headers().get("Last-Modified")).getTime();
                    long storedLastModified = -1;
                    if (!AppPreferences.getPreferences().getString("AdLastModifiedDate", "").equalsIgnoreCase("")) {
                        storedLastModified = AppUtils.parseHttpDate(AppPreferences.getPreferences().getString("AdLastModifiedDate", "")).getTime();
                    }

                    // The emptiness test is repeated here, so a device that never saved a date
                    // syncs on every unforced check until a date is saved.
                    if (AppPreferences.getPreferences().getString("AdLastModifiedDate", "").equalsIgnoreCase("") || responseLastModified > storedLastModified) {
                        updateAdContentManifest = true;
                    }

                    if (updateAdContentManifest) {
                        handleAdContentManifestResponse(response);
                    }
                } else {
                    // A forced run skips the date comparison and processes the manifest whenever
                    // the header exists.
                    handleAdContentManifestResponse(response);
                }
            }
            if (response != null && response.body() != null) {
                // The body is closed here whether or not it was read;
                // handleAdContentManifestResponse consumes it with string() when a sync runs.
                response.body().close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            Timber.i("CheckAdvertsUpdatedService getAdContentManifestResponse error : " + e.getMessage());
        }
    }

    private void handleAdContentManifestResponse(Response<ResponseBody> response) {
        if (response != null && response.body() != null) {
            // The Last-Modified value is registered with the application before the sync and
            // removed again after it, so the flag brackets the whole sync.
            TEBApplication.getInstance().addEnabledFlag(response.headers().get("Last-Modified"));
            // The ad content request only acts as a check here, and its result is discarded. When
            // it fails, no sync happens and the date is not saved.
            boolean synced = false;
            if (fetchAdContentJson() != null) {
                JSONObject ad_content_manifest = null;
                try {
                    // string() reads the whole body into memory. A body that is not a JSON object
                    // leaves the manifest null, so no sync runs and the date stays unsaved.
                    ad_content_manifest = new JSONObject(response.body().string());
                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    Timber.i("CheckAdvertsUpdatedService getAdContentManifestResponse error : " + e.getMessage());
                }

                if (ad_content_manifest != null) {
                    syncAdverts(ad_content_manifest, response.headers().get("Last-Modified"));
                    synced = true;
                }
            }
            TEBApplication.getInstance().removeEnabledFlag(response.headers().get("Last-Modified"));
            // Saved only after a sync, so a skipped sync is tried again by the next check.
            if (synced) {
                saveLastModifiedDate(response.headers().get("Last-Modified"));
            }
        }
    }

    /**
     * Makes a synchronous CMS call and parses its body string as a JSON object. Any exception is
     * logged and yields null, whether it comes from the network call, a missing body or bad JSON,
     * and callers treat null as failure.
     */
    private JSONObject fetchAdContentJson() {
        try {
            CmsServiceProvider cmsServiceProvider = new CmsServiceProvider();

            String contentJsonStr = cmsServiceProvider.fetchStringValue().execute().body();
            return new JSONObject(contentJsonStr);
        } catch (Exception ex) {
            Timber.i("CheckAdvertsUpdatedService -> getAdContentUrl " + ex.getMessage());
            return null;
        }
    }

    /**
     * Walks _links, then v2_ad_collection, then href. A missing level throws JSONException, and
     * the method returns null.
     */
    private String getAdCollectionHref(JSONObject resultJson) {
        try {
            return resultJson.getJSONObject("_links").getJSONObject("v2_ad_collection").getString("href");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Used only when no slot row exists yet. It stores an AdSlot built from the manifest's access
     * and frequency, reads it back to learn its index, then inserts one Advert per JSON entry with
     * no files downloaded.
     */
    private void buildAndStoreAdContentManifest(JSONObject ad_content_manifest) {
        try {
            List<Advert> randomAdverts = new ArrayList<>();
            String _access = ad_content_manifest.getString("access");
            int _frequency = ad_content_manifest.getInt("frequency");
            JSONArray _adverts = ad_content_manifest.getJSONObject("_embedded").getJSONArray("ad");

            AdSlot adcm = new AdSlot(_access, _frequency, null);
            ContentStore.getInstance().insertAdcm(adcm);
            // Applying the pending operations before getAdcm lets the read below find the slot
            // just inserted and its index, which the advert paths and rows depend on.
            ContentStore.getInstance().applyPendingOperations(TEBApplication.getInstance().getContentResolver());

            //read the stored ADCM back from DB
            adcm = ContentStore.getInstance().getAdcm(TEBApplication.getInstance().getContentResolver(), false, AppPreferences.getPreferences().getBoolean("user_subscribed", false));

            String localPath = null;
            // getAdcm selects by the user_subscribed preference, so it returns null when no stored
            // slot matches the current subscription state. In that case no adverts are stored.
            if (adcm != null) {
                // Each advert folder sits under filesDir/te/<slot index>/. For example, slot index
                // 3 and id a1 give .../te/3/adverts/a1, or .../te/3/InsideCoverAd/a1 for a
                // premium-position advert.
                localPath = TEBApplication.getInstance().getApplicationContext().getFilesDir() + File.separator + "te" + File.separator
                        + adcm.getIndex() + File.separator;
                int randomAdsNumber = 0;
                //Add Ads
                for (int i = 0; i < _adverts.length(); i++) {
                    // Every field read here is required. A missing key throws JSONException, which
                    // ends the whole build after the slot row was already stored and before any
                    // advert is inserted.
                    String adId = _adverts.getJSONObject(i).getString("id");
                    String modified = _adverts.getJSONObject(i).getString("modified");
                    String advertiser = _adverts.getJSONObject(i).getString("advertiser");
                    String campaign = _adverts.getJSONObject(i).getString("campaign");
                    boolean randomPosition = _adverts.getJSONObject(i).getBoolean("randomPosition");
                    boolean premiumPosition = _adverts.getJSONObject(i).getBoolean("premiumPosition");
                    String fixedPositions = _adverts.getJSONObject(i).getJSONArray("fixedPosition").toString();
                    String selfUrl = _adverts.getJSONObject(i).getJSONObject("_links").getJSONObject("self").getString("href");
                    String interactiveUrl = _adverts.getJSONObject(i).getJSONObject("_links").getJSONObject("interactive").getString("href");
                    int adcm_id = adcm.getIndex();
                    String ad_path = "";
                    if (_adverts.getJSONObject(i).getBoolean("premiumPosition")) {
                        ad_path = localPath + "InsideCoverAd" + File.separator + _adverts.getJSONObject(i).getString("id");
                    } else {
                        ad_path = localPath + "adverts" + File.separator + _adverts.getJSONObject(i).getString("id");
                    }
                    Advert advert = new Advert(
                            adId, modified, advertiser, campaign, randomPosition, premiumPosition,
                            "", fixedPositions,
                            selfUrl, interactiveUrl,
                            adcm_id, ad_path, -1, false);
                    // randomAdverts collects every advert, not only random ones; randomAdsNumber
                    // counts just the random-position entries.
                    randomAdverts.add(advert);
                    if (advert.isRandomPosition()) {
                        randomAdsNumber++;
                    }
                }
                if (randomAdsNumber > 0) {
                    // The start offset comes from nextInt(n) for one random advert and nextInt(n -
                    // 1) otherwise. Each random advert then takes the current offset, which wraps
                    // back to 0 at n. With n = 3 and a start of 1, the three random adverts get
                    // orders 1, 2, 0; with n = 1 the only advert gets 0.
                    Random rand = new Random();
                    int randomness = 0;
                    if (randomAdsNumber == 1) {
                        randomness = rand.nextInt(randomAdsNumber);
                    } else {
                        randomness = rand.nextInt(randomAdsNumber - 1);
                    }
                    for (int j = 0; j < randomAdverts.size(); j++) {
                        if (randomAdverts.get(j).isRandomPosition()) {
                            randomAdverts.get(j).setOrder(randomness);
                            randomness++;
                            if (randomness == randomAdsNumber) {
                                randomness = 0;
                            }
                        }
                    }
                }
                // All adverts are inserted in one batch with their orders already set, and one
                // apply writes them together.
                if (!randomAdverts.isEmpty()) {
                    ContentStore.getInstance().insertAds(randomAdverts);
                    //Apply randomised Adverts order
                    ContentStore.getInstance().applyPendingOperations(TEBApplication.getInstance().getContentResolver());
                }
            }
        } catch (JSONException e) {
            // Each caught exception is only logged; the slot row stored earlier stays in place.
            Timber.e("CheckAdvertsUpdatedService buildAndStoreAdContentManifest : " + e.getMessage());
        } catch (RemoteException e) {
            Timber.e("CheckAdvertsUpdatedService buildAndStoreAdContentManifest : " + e.getMessage());
        } catch (OperationApplicationException e) {
            Timber.e("CheckAdvertsUpdatedService buildAndStoreAdContentManifest : " + e.getMessage());
        } catch (Exception e) {
            Timber.e("CheckAdvertsUpdatedService buildAndStoreAdContentManifest : " + e.getMessage());
        }
    }

    /**
     * Downloads the inside cover advert for the current subscription level. It queries the
     * inside_cover_ad path filtered on the slot access, extracts the first row's zip archive into
     * its local path and, after a full extraction, marks that stored advert downloaded.
     */
    private void downloadInsideCoverAd() {
        boolean extracted = false;
        //retrive the right inside cover advert and download it
        String access = AppPreferences.getPreferences().getBoolean("user_subscribed", false) ? TEBApplication.ACCESS_PAYING : TEBApplication.ACCESS_ALL;
        int adcm_id = -1;
        // The selection compares advertisement_content_manifest.adcm_access with the access string
        // chosen above, which is concatenated into the selection text.
        Cursor adsCursor = TEBApplication.getInstance().getContentResolver().query(Uri.parse(ECProvider.ADVERTISEMENT_URI + File.separator + "inside_cover_ad"), ProjectionMaps.advertisementColumns(), "advertisement_content_manifest.adcm_access='" + access + "'", null, null);
        // The loop body ends with break, so at most the first row is handled. The cursor stays on
        // that row for the reads after the loop.
        while (adsCursor.moveToNext()) {

            InputStream is = null;

            String interactiveUrl = null;
            String local_path = null;
            try {
                interactiveUrl = adsCursor.getString(adsCursor.getColumnIndexOrThrow("ad_interactive_url"));
                // A row with an empty interactive URL gets no download, leaving extracted false.
                if (!TextUtils.isEmpty(interactiveUrl)) {
                    CmsServiceProvider cmsServiceProvider = new CmsServiceProvider();

                    // Unlike the other downloads, this one uses fetchUncached. The body's stream
                    // is unzipped directly, without writing the archive itself to disk.
                    ResponseBody response = cmsServiceProvider.fetchUncached(interactiveUrl).execute().body();
                    if (response != null) {
                        is = response.byteStream();
                        local_path = adsCursor.getString(adsCursor.getColumnIndexOrThrow("ad_local_path"));
                        File localPath = new File(local_path);
                        // mkdirs creates the advert folder and any missing parents before
                        // extraction.
                        if (!localPath.exists()) {
                            localPath.mkdirs();
                        }

                        if (is != null) {
                            ZipInputStream zis = new ZipInputStream(is);

                            byte[] buffer = new byte[1024];
                            int count;

                            ZipEntry ze;
                            // Entries are extracted in stream order. Each path goes through
                            // resolveZipEntry, which throws for a path leaving local_path; that
                            // lands in the catch below with extracted still false.
                            while ((ze = zis.getNextEntry()) != null) {
                                String extractTo = local_path;
                                String fileName = ze.getName();

                                if (ze.isDirectory()) {
                                    File fmd = resolveZipEntry(extractTo, fileName);
                                    if (!fmd.exists())
                                        fmd.mkdirs();
                                    continue;
                                }

                                // A file entry's parent folder must already exist, from the mkdirs
                                // above or an earlier directory entry, or FileOutputStream throws.
                                FileOutputStream fout = new FileOutputStream(resolveZipEntry(extractTo, fileName));
                                try {
                                    while ((count = zis.read(buffer)) != -1) {
                                        fout.write(buffer, 0, count);
                                    }
                                } finally {
                                    fout.close();
                                }
                                zis.closeEntry();
                            }

                            zis.close();
                            // extracted is set only after the loop reaches the end of the archive.
                            extracted = true;
                        }
                    }

                }
            } catch (Exception e) {
                Timber.d("Inside Cover Ad Downloading method call failed " + e.toString());
            } finally {
                // adcm_id is read in finally, so it is set even when the download failed; it is
                // used only after a full extraction.
                adcm_id = adsCursor.getInt(adsCursor.getColumnIndexOrThrow("adcm_id"));
                try {
                    if (is != null) {
                        is.close();
                    }
                } catch (IOException e) {
                    Timber.e(e.toString());
                }
            }

            break;
        }
        // extracted becomes true only after a full extraction. An empty cursor leaves it false, so no
        // row is read here.
        if (extracted) {
            // The advert is reloaded from the store by ad id and slot index, so the downloaded
            // flag is set on the stored record rather than on the cursor row.
            Advert advert = ContentStore.getInstance().getAdByIdAndCm(TEBApplication.getInstance().getContentResolver(), adsCursor.getString(adsCursor.getColumnIndexOrThrow("ad_id")), adcm_id);
            if (advert != null) {
                advert.setDownloaded(true);
                Timber.d("ADCM_ID: " + adsCursor.getString(adsCursor.getColumnIndexOrThrow("adcm_id")) + " \nInside Cover Advert: " + adsCursor.getString(adsCursor.getColumnIndexOrThrow("ad_id")) + " has been downloaded.\n\n");

                try {
                    ContentStore.getInstance().updateAd(advert);
                    ContentStore.getInstance().applyPendingOperations(TEBApplication.getInstance().getContentResolver());
                } catch (Exception e) {
                    Timber.d("ERROR saving the Inside Cover Advert update: " + e.getMessage());
                }
            }
        }
        // The cursor is closed only after the post-loop reads, which need its current row.
        adsCursor.close();
    }

    /**
     * apply writes the preference asynchronously. The stored string is the raw Last-Modified
     * header, which fetchAdContentManifest later parses with AppUtils.parseHttpDate.
     */
    public void saveLastModifiedDate(String date) {
        AppPreferences.getPreferences().edit().putString("AdLastModifiedDate", date).apply();
    }

    /**
     * Reconciles the manifest with stored data. Without a stored slot it delegates to the
     * first-time path and returns. Otherwise each JSON advert is looked up by id and slot index
     * and then skipped, re-downloaded, updated or inserted. Stored adverts left unmatched are
     * deleted, and random-position adverts written in this run are reordered.
     */
    private void syncAdverts(JSONObject ad_content_manifest, String advertContentLastModified) {
        try {
            List<Advert> randomAdverts = new ArrayList<>();
            ContentResolver contentResolver = TEBApplication.getInstance().getContentResolver();
            if (ad_content_manifest != null) {
                // getJSONObject throws JSONException when _embedded is missing; the outer catch
                // logs it, and the sync ends before any store change.
                JSONObject embedded_ad_content_manifest = ad_content_manifest.getJSONObject("_embedded");

                if (embedded_ad_content_manifest == null) {
                    return;
                }

                JSONArray _adverts = embedded_ad_content_manifest.getJSONArray("ad");

                // An empty advert array returns before the diff, so stored adverts are neither
                // updated nor deleted in that case.
                if (_adverts == null || _adverts.length() < 1) {
                    return;
                }

                //Read ADCM from DB
                AdSlot adcm = ContentStore.getInstance().getAdcm(contentResolver, false, AppPreferences.getPreferences().getBoolean("user_subscribed", false));
                //if ADCM not found for this issue, insert it into Database, scheduling new Advert downloads.
                if (adcm == null) {
                    // First-time path: build the slot and its rows, download the inside cover
                    // advert synchronously, then hand the rest to DownloadingRemainingAdverts with
                    // the Last-Modified value and the true flag.
                    buildAndStoreAdContentManifest(ad_content_manifest);
                    //Download Inside Cover ad
                    downloadInsideCoverAd();

                    //the remaining adverts are downloaded by DownloadingRemainingAdverts
                    DownloadingRemainingAdverts.startAdvertDownload(TEBApplication.getInstance().getApplicationContext(), advertContentLastModified, true);
                    return;
                }

                //read Adverts from DB, and check differences between Adverts
                List<Advert> adsFromDB = ContentStore.getInstance().getAdverts(contentResolver);
                /*
                 * For each advert in CMS, if it exists on local machine (same id and modification date)
                 * move on to the next one, otherwise download it and add it in the DB.
                 */
                String localPath;
                localPath = TEBApplication.getInstance().getApplicationContext().getFilesDir() + File.separator + "te" + File.separator
                        + adcm.getIndex() + File.separator;
                Advert advert = null;
                int randomAdsNumber = 0;
                // adsFromDB starts as every stored advert, and each JSON advert that matches one
                // removes it. After this loop it holds only adverts missing from the manifest.
                for (int i = 0; i < _adverts.length(); i++) {
                    JSONObject ad_recordJSON = _adverts.getJSONObject(i);
                    //An advert without id stops the synchronisation
                    if (!ad_recordJSON.has("id")) {
                        // Returning here also skips the deletion and reordering steps below for
                        // the whole run.
                        if (advert != null) {
                            releaseAdvert(advert);
                        }
                        return;
                    }

                    try {
                        String adId = ad_recordJSON.getString("id");
                        // getAdByIdAndCm returns the stored record for this slot, or null for an
                        // advert that is new to the store.
                        advert = ContentStore.getInstance().getAdByIdAndCm(contentResolver, adId, adcm.getIndex());
                        if (advert != null) {
                            for (Advert ad : adsFromDB) {
                                // Matching uses ad id and slot index. The break leaves the
                                // for-each right after remove, so the loop never advances over the
                                // changed list.
                                if (ad.getAdId().equals(advert.getAdId()) && ad.getAdcmId() == advert.getAdcmId()) {
                                    adsFromDB.remove(ad);
                                    if (ad.getLocalPath() != null) {
                                        String ad_local_path = ad.getLocalPath();
                                        File file = new File(ad_local_path);
                                        // A stored row whose folder is gone is marked not
                                        // downloaded and saved, which sends it to downloadAdvert
                                        // below.
                                        if (!file.exists()) {
                                            advert.setDownloaded(false);
                                            ContentStore.getInstance().updateAd(advert);
                                            ContentStore.getInstance().applyPendingOperations(contentResolver);
                                        }
                                    }
                                    break;
                                }
                            }
                            //Already downloaded: update it only if its modification date changed
                            if (advert.isDownloaded()) {
                                if (ad_recordJSON.has("modified")) {
                                    String modified = ad_recordJSON.getString("modified");
                                    //Check modification date, if the same as the local one, next Advert.
                                    if (advert.getModified().equals(modified)) {
                                        // continue still runs the outer finally, which releases
                                        // the advert from the cache.
                                        continue;
                                    } else {
                                        // The advert stays cached for the duration of the update
                                        // and is removed in the finally of the inner try.
                                        TEBApplication.getInstance().cacheItem(advert);
                                        String advertiser = null;
                                        String campaign = null;
                                        boolean randomPosition = false;
                                        boolean premiumPosition = false;
                                        JSONArray collectionFixedPosition = null;
                                        String fixedPosition = null;
                                        String selfUrl = null;
                                        String interactiveUrl = null;
                                        String downloadUrl = null;
                                        JSONObject _links = null;
                                        JSONObject selfJSON = null;
                                        JSONObject interactiveJSON = null;
                                        if (ad_recordJSON.has("advertiser")) {
                                            advertiser = ad_recordJSON.getString("advertiser");
                                        }

                                        if (ad_recordJSON.has("campaign")) {
                                            campaign = ad_recordJSON.getString("campaign");
                                        }

                                        if (ad_recordJSON.has("randomPosition")) {
                                            randomPosition = ad_recordJSON.getBoolean("randomPosition");
                                        }

                                        if (ad_recordJSON.has("premiumPosition")) {
                                            premiumPosition = ad_recordJSON.getBoolean("premiumPosition");
                                        }

                                        // getJSONArray and getJSONObject throw when fixedPosition
                                        // or _links is missing; the inner catch then skips this
                                        // advert, and the stored row keeps its old values. An
                                        // empty fixedPosition array leaves fixedPosition null.
                                        collectionFixedPosition = ad_recordJSON.getJSONArray("fixedPosition");
                                        if (collectionFixedPosition != null && collectionFixedPosition.length() > 0) {
                                            fixedPosition = collectionFixedPosition.toString();
                                        }

                                        _links = ad_recordJSON.getJSONObject("_links");

                                        if (_links != null) {
                                            selfJSON = _links.getJSONObject("self");
                                            interactiveJSON = _links.getJSONObject("interactive");
                                        }

                                        if (interactiveJSON != null) {
                                            if (interactiveJSON.has("href")) {
                                                interactiveUrl = interactiveJSON.getString("href");
                                                // downloadUrl prefers the interactive link and falls
                                                // back to self. It only serves to require some link
                                                // before updating; the download itself reads the
                                                // interactive URL stored on the advert.
                                                downloadUrl = interactiveUrl;
                                                if (TextUtils.isEmpty(downloadUrl)) {
                                                    downloadUrl = null;
                                                }
                                            }
                                        }

                                        if (selfJSON != null) {
                                            if (selfJSON.has("href")) {
                                                selfUrl = selfJSON.getString("href");
                                                //fall back to the self link when there is no interactive link
                                                if (TextUtils.isEmpty(downloadUrl) && !TextUtils.isEmpty(selfUrl)) {
                                                    downloadUrl = selfUrl;
                                                }
                                            }
                                        }

                                        // If modified, advertiser, campaign or both links are
                                        // empty, the stored advert is left unchanged, so its old
                                        // modified value differs again on the next sync.
                                        if (!TextUtils.isEmpty(modified) && !TextUtils.isEmpty(advertiser)
                                                && !TextUtils.isEmpty(campaign) && !TextUtils.isEmpty(downloadUrl)) {
                                            advert.setModified(modified);
                                            advert.setAdvertiser(advertiser);
                                            advert.setCampaign(campaign);
                                            advert.setRandomPosition(randomPosition);
                                            advert.setPremiumPosition(premiumPosition);
                                            advert.setFixedPosition(fixedPosition);
                                            advert.setSelfUrl(selfUrl);
                                            advert.setInteractiveUrl(interactiveUrl);
                                            advert.parseSections(fixedPosition);
                                            try {
                                                ContentStore.getInstance().updateAd(advert);
                                                ContentStore.getInstance().applyPendingOperations(contentResolver);
                                                String ad_local_path = advert.getLocalPath();
                                                // The old folder is deleted before the new archive
                                                // is extracted, so files that existed only in the
                                                // previous version do not remain.
                                                File file = new File(ad_local_path);
                                                if (AppUtils.deleteRecursively(file)) {
                                                    Timber.d("Directory deleted successfully");
                                                }
                                                // downloadUpdatedAdvert saves the downloaded flag
                                                // itself, whether the download succeeded or not.
                                                downloadUpdatedAdvert(advert);
                                                ContentStore.getInstance().applyPendingOperations(contentResolver);
                                                // Only adverts written in this run join
                                                // randomAdverts; unchanged adverts keep their stored
                                                // order.
                                                if (advert.isRandomPosition()) {
                                                    randomAdverts.add(advert);
                                                    randomAdsNumber++;
                                                }
                                            } catch (Exception e) {
                                                Timber.e("checkAdvertsUpdated error : " + e.getMessage());
                                            } finally {
                                                TEBApplication.getInstance().removeCachedItem(advert);
                                            }
                                        }
                                    }
                                }
                            } else {
                                // A known but not downloaded advert goes to downloadAdvert, which
                                // uses the stored record's URL and path, not the JSON fields.
                                downloadAdvert(advert);
                                if (advert.isRandomPosition()) {
                                    randomAdverts.add(advert);
                                    randomAdsNumber++;
                                }
                            }
                        } else {//If it's a new one, store it in the DB and Download it.
                            // A new advert's optional fields default to null or false when
                            // missing, but fixedPosition and _links are still required by
                            // getJSONArray and getJSONObject.
                            String advertiser = null;
                            String campaign = null;
                            boolean randomPosition = false;
                            boolean premiumPosition = false;
                            JSONArray collectionFixedPosition = null;
                            String fixedPosition = null;
                            String selfUrl = null;
                            String interactiveUrl = null;
                            String modified = null;
                            JSONObject _links = null;
                            JSONObject selfJSON = null;
                            JSONObject interactiveJSON = null;

                            if (ad_recordJSON.has("modified")) {
                                modified = ad_recordJSON.getString("modified");
                            }

                            if (ad_recordJSON.has("advertiser")) {
                                advertiser = ad_recordJSON.getString("advertiser");
                            }

                            if (ad_recordJSON.has("campaign")) {
                                campaign = ad_recordJSON.getString("campaign");
                            }

                            if (ad_recordJSON.has("randomPosition")) {
                                randomPosition = ad_recordJSON.getBoolean("randomPosition");
                            }

                            if (ad_recordJSON.has("premiumPosition")) {
                                premiumPosition = ad_recordJSON.has("premiumPosition") ? ad_recordJSON.getBoolean("premiumPosition") : false;
                            }

                            collectionFixedPosition = ad_recordJSON.getJSONArray("fixedPosition");
                            if (collectionFixedPosition != null && collectionFixedPosition.length() > 0) {
                                fixedPosition = collectionFixedPosition.toString();
                            }

                            _links = ad_recordJSON.getJSONObject("_links");

                            if (_links != null) {
                                selfJSON = _links.getJSONObject("self");
                                interactiveJSON = _links.getJSONObject("interactive");
                            }

                            if (interactiveJSON != null) {
                                if (interactiveJSON.has("href")) {
                                    interactiveUrl = interactiveJSON.getString("href");
                                }
                            }

                            if (selfJSON != null) {
                                if (selfJSON.has("href")) {
                                    selfUrl = selfJSON.getString("href");
                                }
                            }

                            int adcm_id = adcm.getIndex();
                            String ad_path = "";

                            // Same folder rule as buildAndStoreAdContentManifest: premium-position
                            // adverts go under InsideCoverAd, all others under adverts.
                            if (premiumPosition) {
                                ad_path = localPath + "InsideCoverAd" + File.separator + adId;
                            } else {
                                ad_path = localPath + "adverts" + File.separator + adId;
                            }

                            Advert newAdvert = new Advert(
                                    adId, modified, advertiser,
                                    campaign, randomPosition, premiumPosition,
                                    "", fixedPosition,
                                    selfUrl, interactiveUrl,
                                    adcm_id, ad_path, -1, false);
                            TEBApplication.getInstance().cacheItem(newAdvert);
                            try {
                                // The row is inserted and applied before the download, so the
                                // update inside downloadUpdatedAdvert finds it.
                                ContentStore.getInstance().insertAd(newAdvert);
                                ContentStore.getInstance().applyPendingOperations(contentResolver);
                                downloadUpdatedAdvert(newAdvert);
                                if (newAdvert.isRandomPosition()) {
                                    randomAdverts.add(newAdvert);
                                    randomAdsNumber++;
                                }
                            } catch (Exception e) {
                                Timber.e(new StringBuilder().append("checkAdvertsUpdated error : ").append(e.getMessage()).toString());
                            } finally {
                                TEBApplication.getInstance().removeCachedItem(newAdvert);
                            }
                        }
                    } catch (JSONException e) {
                        Timber.e("checkAdvertsUpdated error : " + e.getMessage());
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    } catch (OperationApplicationException e) {
                        e.printStackTrace();
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        // advert holds the stored record from the lookup, or null for a new one.
                        // This release therefore runs for every known advert, including those
                        // skipped by continue.
                        if (advert != null)
                            releaseAdvert(advert);
                    }
                }
                //iF list of adsFromDB is not empty there are Adverts in DB that are
                //no more present in Json, so they will be deleted.
                for (Advert dbAdvert : adsFromDB) {
                    // Each folder is removed before its row. Every delete is applied separately,
                    // so one failed apply does not stop the others.
                    String ad_local_path = dbAdvert.getLocalPath();
                    File file = new File(ad_local_path);
                    if (AppUtils.deleteRecursively(file)) {
                        Timber.d("Directory deleted successfully");
                    }
                    ContentStore.getInstance().deleteAd(dbAdvert);
                    try {
                        ContentStore.getInstance().applyPendingOperations(contentResolver);
                    } catch (Exception e) {
                        Timber.e("checkAdvertsUpdated error deleting Advert : " + e.getMessage());
                    }
                }
                //At this point we have the list of random Adverts and the number of Random Adverts
                //if there are adverts with random position set true, write this in the DB
                if (randomAdsNumber > 0) {
                    // randomAdverts holds only random-position adverts here, so its size equals
                    // randomAdsNumber. With 2 random adverts, nextInt(1) gives 0 and the orders
                    // become 0, 1.
                    Random rand = new Random();
                    int randomness = 0;
                    if (randomAdsNumber == 1) {
                        randomness = rand.nextInt(randomAdverts.size());
                    } else {
                        randomness = rand.nextInt(randomAdverts.size() - 1);
                    }
                    for (int j = 0; j < randomAdverts.size(); j++) {
                        if (randomAdverts.get(j).isRandomPosition()) {
                            randomAdverts.get(j).setOrder(randomness);
                            randomness++;
                            if (randomness == randomAdsNumber) {
                                randomness = 0;
                            }
                        }
                    }
                }
                if (!randomAdverts.isEmpty()) {
                    for (Advert randomAdvert : randomAdverts) {
                        // All order updates are queued first and then applied together in one
                        // call.
                        ContentStore.getInstance().updateAd(randomAdvert);
                    }
                    //Apply random Adverts order
                    try {
                        ContentStore.getInstance().applyPendingOperations(contentResolver);
                    } catch (Exception e) {
                        Timber.e("checkAdvertsUpdated error reordering Adverts : " + e.getMessage());
                    }
                }
            }
        } catch (JSONException e) {
            // Only JSONException reaches this catch; errors for single adverts are handled inside
            // the loop.
            Timber.e("checkAdvertsUpdated error : " + e.getMessage());
        }
    }

    /**
     * Downloads an advert's archive with the cached fetch and unzips it into its local path. It
     * then records the result: downloaded is true after a full extraction and false after any
     * failure or a missing body, and the flag is saved either way.
     */
    private void downloadAdvert(Advert advert) {
        String access = AppPreferences.getPreferences().getBoolean("user_subscribed", false) ? TEBApplication.ACCESS_PAYING : TEBApplication.ACCESS_ALL;
        boolean extracted = false;
        InputStream is = null;
        String interactiveUrl = null;
        String local_path = "";
        try {
            local_path = advert.getLocalPath();
            File localPath = new File(local_path);
            if (!localPath.exists()) {
                localPath.mkdirs();
            }

            interactiveUrl = advert.getInteractiveUrl();
            CmsServiceProvider cmsServiceProvider = new CmsServiceProvider();

            // execute runs synchronously on this worker thread. A null body leaves extracted false
            // without deleting anything.
            ResponseBody response = cmsServiceProvider.fetchCached(interactiveUrl).execute().body();
            if (response != null) {
                is = response.byteStream();
                ZipInputStream zis = new ZipInputStream(is);

                byte[] buffer = new byte[1024];
                int count;

                ZipEntry ze;
                // Same per-entry rules as the inside cover download: directories are created,
                // files are written in 1024-byte chunks, and any entry path outside local_path
                // aborts the archive.
                while ((ze = zis.getNextEntry()) != null) {
                    String extractTo = local_path;
                    String fileName = ze.getName();

                    if (ze.isDirectory()) {
                        File fmd = resolveZipEntry(extractTo, fileName);
                        if (!fmd.exists())
                            fmd.mkdirs();
                        continue;
                    }

                    FileOutputStream fout = new FileOutputStream(resolveZipEntry(extractTo, fileName));
                    try {
                        while ((count = zis.read(buffer)) != -1) {
                            fout.write(buffer, 0, count);
                        }
                    } finally {
                        fout.close();
                    }
                    zis.closeEntry();
                }

                zis.close();
                extracted = true;
            }
        } catch (Exception e) {
            Timber.d("ERROR Remainig Advert: " + advert.getAdId() + " Downloading method call failed " + e.toString());
            // On failure the partly extracted folder is removed with deleteAdvertFiles, and
            // finally then stores downloaded as false.
            deleteAdvertFiles(local_path);
        } finally {
            try {
                if (is != null) {
                    is.close();
                }
            } catch (IOException e) {
                Timber.e(e.toString());
            }
            if (extracted) {
                advert.setDownloaded(true);
                Timber.d("ADCM_ID: " + advert.getAdcmId() + " Remaining Advert: " + advert.getAdId() + " has been downloaded.");
            } else {
                advert.setDownloaded(false);
            }
            // The store update runs in finally, so the flag is saved on both the success and the
            // failure path.
            try {
                ContentStore.getInstance().updateAd(advert);
                ContentStore.getInstance().applyPendingOperations(TEBApplication.getInstance().getContentResolver());
            } catch (Exception e) {
                Timber.d("ERROR saving the Advert update: " + e.getMessage());
            }
        }
    }

    /**
     * Same steps as downloadAdvert, differing only in log text. syncAdverts uses it for new
     * adverts and for changed ones whose folder was just deleted.
     */
    private void downloadUpdatedAdvert(Advert advert) {
        boolean extracted = false;
        InputStream is = null;
        String interactiveUrl = null;
        String local_path = "";
        try {
            local_path = advert.getLocalPath();
            File localPath = new File(local_path);
            if (!localPath.exists()) {
                localPath.mkdirs();
            }

            interactiveUrl = advert.getInteractiveUrl();
            CmsServiceProvider cmsServiceProvider = new CmsServiceProvider();

            ResponseBody response = cmsServiceProvider.fetchCached(interactiveUrl).execute().body();
            if (response != null) {
                is = response.byteStream();
                ZipInputStream zis = new ZipInputStream(is);

                byte[] buffer = new byte[1024];
                int count;

                ZipEntry ze;
                while ((ze = zis.getNextEntry()) != null) {
                    String extractTo = local_path;
                    String fileName = ze.getName();

                    if (ze.isDirectory()) {
                        File fmd = resolveZipEntry(extractTo, fileName);
                        if (!fmd.exists())
                            fmd.mkdirs();
                        continue;
                    }

                    FileOutputStream fout = new FileOutputStream(resolveZipEntry(extractTo, fileName));
                    try {
                        while ((count = zis.read(buffer)) != -1) {
                            fout.write(buffer, 0, count);
                        }
                    } finally {
                        fout.close();
                    }
                    zis.closeEntry();
                }

                zis.close();
                extracted = true;
            }
        } catch (Exception e) {
            Timber.d("ERROR Remainig Advert: " + advert.getAdId() + " Updating method call failed " + e.toString());
            deleteAdvertFiles(local_path);
        } finally {
            try {
                if (is != null) {
                    is.close();
                }
            } catch (IOException e) {
                Timber.e(e.toString());
            }
            if (extracted) {
                advert.setDownloaded(true);
                Timber.d("ADCM_ID: " + advert.getAdcmId() + " Remaining Advert: " + advert.getAdId() + " has been updated.");
            } else {
                advert.setDownloaded(false);
            }
            try {
                ContentStore.getInstance().updateAd(advert);
                ContentStore.getInstance().applyPendingOperations(TEBApplication.getInstance().getContentResolver());
            } catch (Exception e) {
                Timber.d("ERROR saving the Advert update: " + e.getMessage());
            }
        }
    }

    /**
     * Resolves an entry name under baseDir using canonical paths, which removes .. segments and
     * follows links. A target equal to the base or inside it passes. For example, base
     * .../adverts/7 rejects ../8/a.png, which resolves to .../adverts/8/a.png.
     */
    private static File resolveZipEntry(String baseDir, String entryName) throws IOException {
        File base = new File(baseDir).getCanonicalFile();
        File target = new File(baseDir + File.separator + entryName).getCanonicalFile();
        // The separator is appended to the prefix so that a sibling such as .../adverts/70/a.png
        // does not pass as lying inside .../adverts/7.
        if (!target.equals(base) && !target.getPath().startsWith(base.getPath() + File.separator)) {
            throw new IOException("Zip entry outside target directory: " + entryName);
        }
        return target;
    }

    /**
     * Deletes a folder tree by running rm -r in a separate process. exec starts the command
     * without waiting for it, so the files may still exist when the method returns, and a failing
     * rm is not reported.
     */
    public void deleteAdvertFiles(String path) {
        File file = new File(path);

        // Nothing runs for a path that does not exist at call time.
        if (file.exists()) {
            String[] deleteCmd = {"rm", "-r", path};
            Runtime runtime = Runtime.getRuntime();
            try {
                runtime.exec(deleteCmd);
            } catch (IOException e) {
                Timber.e("ERROR deleting advert files " + e.getMessage());
            }
        }
    }

}
