/*
 * Downloads and unpacks the zip bundles of adverts that are still pending, then records for each
 * advert whether it arrived. startAdvertDownload queues the job with a last-modified date and a
 * flag. onHandleWork copies both into fields and walks the remaining-adverts rows that match the
 * user's subscription access. It extracts each bundle into the row's local folder, then clears the
 * application's enabled flag for that date. A failed advert has its folder removed through
 * deleteAdvertFiles and is marked not downloaded; each matched advert is written back to the
 * content store through updateAd and applyPendingOperations.
 */
package com.priraro.hummingbird.services;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import androidx.core.app.JobIntentService;

import com.priraro.hummingbird.TEBApplication;
import com.priraro.hummingbird.database.ECProvider;
import com.priraro.hummingbird.utils.AppPreferences;

import network.api.CmsServiceProvider;
import app.model.Advert;
import app.database.ContentStore;
import app.database.ProjectionMaps;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import okhttp3.ResponseBody;

import timber.log.Timber;

public class DownloadingRemainingAdverts extends JobIntentService {

    /**
     * Copied from the job intent; when true, the date is saved to preferences after each advert
     * that is found in the store.
     */
    private boolean lastModifiedChecked = false;
    private String lastModifiedDate;

    public static void deleteAdvertFiles(String zipFilesDirPath) {
        File advertFileDir = new File(zipFilesDirPath);
        if (advertFileDir.exists()) {
            // the path is passed as a single argument so it is never split
            String[] deleteCmd = {"rm", "-r", zipFilesDirPath};
            // The deletion runs as a separate process and exec does not wait for it, so the folder
            // may still be present when this method returns; only a failure to start the process
            // is logged.
            Runtime runtime = Runtime.getRuntime();
            try {
                runtime.exec(deleteCmd);
            } catch (IOException e) {
                Timber.e("ERROR deleting advert files " + e.getMessage());
            }
        }
    }

    public static void startAdvertDownload(Context context, String lastModifiedDate, boolean lastModifiedChecked) {

        // All enqueues use the same job id 1008. The boolean travels under the key "Last-Modified"
        // and is read back under that key in onHandleWork.
        enqueueWork(context, DownloadingRemainingAdverts.class, 1008,
                new Intent(context, DownloadingRemainingAdverts.class)
                        .putExtra("lastModifiedDate", lastModifiedDate)
                        .putExtra("Last-Modified", lastModifiedChecked));
    }

    private void downloadRemainingAdverts() {
        InputStream adFileInputStream = null;
        boolean isAdvertDownloadedSuccessfully = false;
        ContentResolver contentResolver = TEBApplication.getInstance().getContentResolver();
        File file;
        String advertZipFilePath = "";
        // Subscribers get SUBSCRIBER_ACCESS and everyone else NON_SUBSCRIBER_ACCESS; the query
        // keeps only rows whose adcm_access equals this value.
        String accessType = (AppPreferences.getPreferences().getBoolean("user_subscribed", false)) ? TEBApplication.SUBSCRIBER_ACCESS : TEBApplication.NON_SUBSCRIBER_ACCESS;   //users access rights

        Cursor advertisingCursor = contentResolver.query(Uri.parse(ECProvider.ADVERTISEMENT_URI + File.separator + "remaining_adverts"), ProjectionMaps.advertisementColumns(), "advertisement_content_manifest.adcm_access='" + accessType + "'", null, null);
        while (advertisingCursor.moveToNext()) {

            // Reset for each row so one advert's success never marks the next.
            isAdvertDownloadedSuccessfully = false;
            try {
                advertZipFilePath = advertisingCursor.getString(advertisingCursor.getColumnIndexOrThrow("ad_local_path"));

                //check if interactive advert exist in local path full path
                file = new File(advertZipFilePath);
                if (!file.exists()) {
                    // The folder is created even when the row has no URL, so an advert without a
                    // bundle still leaves an empty folder.
                    file.mkdirs();
                }
                // Get the widget interactive advert url
                String remainingAdvertZipUrl = advertisingCursor.getString(advertisingCursor.getColumnIndexOrThrow("ad_interactive_url"));
                // With an empty URL nothing is fetched, the flag stays false and the advert is
                // recorded as not downloaded.
                if (!TextUtils.isEmpty(remainingAdvertZipUrl)) {
                    //download the advert zip files
                    CmsServiceProvider downloadingAdverts = new CmsServiceProvider();
                    // Execute the request and retrieve the result.
                    ResponseBody result = downloadingAdverts.fetchCached(remainingAdvertZipUrl).execute().body();
                    if (result != null) {
                        // passes the InputStream object to ZipInputStream
                        adFileInputStream = result.byteStream();
                        ZipInputStream zis = new ZipInputStream(adFileInputStream);
                        ZipEntry ze;
                        int count;
                        String filename;
                        byte[] buffer = new byte[1024];
                        while ((ze = zis.getNextEntry()) != null) {
                            filename = ze.getName();
                            // Need to create directories if not exists, or
                            // it will generate an Exception...
                            File entryFile = resolveZipEntry(advertZipFilePath, filename);
                            if (ze.isDirectory()) {
                                entryFile.mkdirs();
                                continue;
                            }
                            File parentDir = entryFile.getParentFile();
                            if (parentDir != null && !parentDir.exists()) {
                                parentDir.mkdirs();
                            }
                            try (FileOutputStream fileOutputStream = new FileOutputStream(entryFile)) {
                                // Copies the entry in 1024-byte chunks until the zip stream
                                // reports the end of the current entry.
                                while ((count = zis.read(buffer)) != -1) {
                                    fileOutputStream.write(buffer, 0, count);
                                }
                            }
                            zis.closeEntry();
                        }
                        zis.close();
                        // Set only after every entry has been written; any exception partway
                        // through the archive leaves it false.
                        isAdvertDownloadedSuccessfully = true;
                    }
                }
            } catch (Exception e) {
                Timber.d("ERROR Remainig Advert: " + advertisingCursor.getString(advertisingCursor.getColumnIndexOrThrow("ad_id")) + " Downloading method call failed " + e.toString());
                // Partly extracted files are removed so a half-written bundle is not kept on disk.
                deleteAdvertFiles(advertZipFilePath);
                isAdvertDownloadedSuccessfully = false;
            } finally {
                if (adFileInputStream != null)
                    try {
                        adFileInputStream.close();
                    } catch (IOException e) {
                        Timber.e(e.toString());
                    }

                //finally update advert is downloaded field to true/false - this signals the advert is or not downloaded
                Advert archivedAdvert = ContentStore.getInstance().getAdByIdAndCm(contentResolver, advertisingCursor.getString(advertisingCursor.getColumnIndexOrThrow("ad_id")), (advertisingCursor.getInt(advertisingCursor.getColumnIndexOrThrow("adcm_id"))));
                if (archivedAdvert != null) {
                    if (isAdvertDownloadedSuccessfully) {
                        archivedAdvert.setDownloaded(true);
                        Timber.d("ADCM_ID: " + advertisingCursor.getString(advertisingCursor.getColumnIndexOrThrow("adcm_id")) + " Remaining Advert: " + advertisingCursor.getString(advertisingCursor.getColumnIndexOrThrow("ad_id")) + " has been downloaded.");
                    } else {
                        archivedAdvert.setDownloaded(false);
                    }
                    // set advert Last-Modified date retrieved from server
                    if (lastModifiedChecked) {
                        // Saved once per matched advert; every call writes the same date taken
                        // from the intent.
                        saveLastModifiedDate();
                    }
                    // update advert date in database
                    try {
                        ContentStore.getInstance().updateAd(archivedAdvert);
                        // The update is applied for each advert separately, so a failing write
                        // loses only that advert's flag and is logged.
                        ContentStore.getInstance().applyPendingOperations(contentResolver);
                    } catch (Exception e) {
                        Timber.d("ERROR saving the Advert update: " + e.getMessage());
                    }
                }
            }
        }
        advertisingCursor.close();
    }

    @Override
    protected void onHandleWork(Intent intent) {

        lastModifiedDate = intent.getStringExtra("lastModifiedDate");
        lastModifiedChecked = intent.getBooleanExtra("Last-Modified", false);
        downloadRemainingAdverts();
        // Runs after the loop has finished, whatever the outcome for individual adverts.
        TEBApplication.getInstance().removeEnabledFlag(lastModifiedDate);
    }

    private static File resolveZipEntry(String baseDirPath, String entryName) throws IOException {
        // Canonical paths resolve ".." and symbolic links, so the comparison sees where the file
        // would really land.
        String basePath = new File(baseDirPath).getCanonicalPath();
        File target = new File(baseDirPath + File.separator + entryName);
        String targetPath = target.getCanonicalPath();
        // Example with base /data/ads/a1: entry "img/x.png" resolves to /data/ads/a1/img/x.png and
        // passes. Entry "../a10/x.png" resolves to /data/ads/a10/x.png, which starts with
        // /data/ads/a1 but not with /data/ads/a1/, so it is rejected. An entry that resolves to
        // the base itself is allowed.
        if (!targetPath.equals(basePath) && !targetPath.startsWith(basePath + File.separator)) {
            throw new IOException("Zip entry outside target folder: " + entryName);
        }
        return target;
    }

    public void saveLastModifiedDate() {
        // apply() writes asynchronously; the stored value is null when the intent carried no date.
        AppPreferences.getPreferences().edit().putString("AdLastModifiedDate", this.lastModifiedDate).apply();
    }
}
