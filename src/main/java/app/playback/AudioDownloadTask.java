/*
 * Downloads one article's audio file in the background and saves it under the app's files
 * directory. It then records the result in the content store and tracks completion in analytics.
 * onPreExecute marks the download as started. Every failure path marks it again with status 0.
 * onPostExecute shows an error toast when the download did not succeed and notifies the listener.
 * onCancelled aborts the HTTP call and deletes the folder's audio directory.
 */
package app.playback;

import android.content.ContentValues;
import android.content.Context;
import android.os.AsyncTask;

import api.ApiClient;

import app.analytics.AnalyticsTracker;
import app.callback.ArticleCallback;
import app.database.ContentStore;
import app.model.Article;

import com.priraro.hummingbird.R;
import com.priraro.hummingbird.TEBApplication;
import com.priraro.hummingbird.utils.AppUtils;
import com.priraro.hummingbird.utils.AppPreferences;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

import okhttp3.Call;
import okhttp3.Response;

import timber.log.Timber;

public class AudioDownloadTask extends AsyncTask<String, String, String> {
   /**
    * Written in doInBackground and read in onPostExecute, which AsyncTask runs after
    * doInBackground returns.
    */
   boolean success = false;
   boolean cancelled;
   Article request;
   Context context;
   ArticleCallback listener;
   /**
    * Kept so onCancelled can abort the in-flight request.
    */
   Call connection;

   public AudioDownloadTask(Context context, Article request,
                            ArticleCallback listener) {
      this.context = context;
      this.request = request;
      this.listener = listener;
   }

   @Override
   protected String doInBackground(String... strings) {

      FileOutputStream out = null;
      InputStream in = null;
      Response response = null;
      try {
         // The asset base URL preference is joined to the first argument with "/": base B and
         // "a.mp3" give "B/a.mp3". If no argument is given, the resulting exception is caught
         // below and marked as a failure.
         String audioUrl = AppPreferences.getPreferences().getString
               (AppPreferences
               .assetBaseUrlKey, null) + "/" + strings[0];
         String dirPath;
         connection = ApiClient.openUrl(audioUrl);
         response = connection.execute();
         if (response.isSuccessful()) {
            in = response.body().byteStream();
            // For folder "x", this gives "/te/x/economistgbr/audio/".
            dirPath = File.separator + "te" + File.separator + request
                  .getFolder() + "/economistgbr/audio/";
            File dir = new File(TEBApplication.getInstance().getFilesDir(), dirPath);
            if (!dir.exists()) {
               dir.mkdirs();
            }
            // Only the file name is taken from the article's audio path; its directories are
            // ignored.
            File fle = new File(request.getAudioFilePath());
            out = new FileOutputStream(AppUtils.filesDir + dirPath + fle.getName());
            // The whole body is read into memory before being written.
            out.write(response.body().bytes());
            out.flush();
            out.close();
            in.close();
            success = true;
            ContentValues values = new ContentValues();
            values.put("audio_last_open_date", System
                  .currentTimeMillis());
            values.put("audio_download_status", 2);
            ContentStore.getInstance().updateArticleValues(request.getFolder(), values);
            AnalyticsTracker.getInstance().trackAudioDownloadComplete(TEBApplication.getInstance()
                  .getApplicationContext(), request, request.getSectionId() != null ? request
                  .getSectionId().toLowerCase() : "", false);
         } else {
            // A non-successful HTTP status is handled like an exception: no file is written and
            // the status is reset to 0.
            success = false;
            ContentStore.getInstance().markAudioDownloaded(request, 0, true);
         }
      } catch (Exception e) {
         success = false;
         ContentStore.getInstance().markAudioDownloaded(request, 0, true);
         Timber.e("Exception: " + e.getMessage());
      } finally {
         try {
            if (out != null) {
               out.close();
            }
            if (in != null) {
               in.close();
            }
         } catch (Exception e) {
            Timber.e("Exception: " + e.getMessage());
         }
         // Closing the response releases the connection whether or not the body was read.
         if (response != null) {
            response.close();
         }
      }
      // The return value is unused; onPostExecute relies on the success field instead.
      return null;
   }

   @Override
   protected void onPostExecute(String result) {
      if (!success) {
         AppUtils.showToast(TEBApplication.getInstance().getResources().getString(R
               .string.server_error_message), true);
      }
      if (listener != null) {
         // The listener is notified on both success and failure.
         listener.onDownloadFinished();
      }
   }

   /**
    * AsyncTask calls this instead of onPostExecute after cancellation, so neither the toast nor
    * the listener fires.
    */
   @Override
   protected void onCancelled() {
      super.onCancelled();
      cancelled = false;
      if (connection != null) {
         // Cancelling the call makes a blocked execute() throw in doInBackground, which takes the
         // catch path.
         connection.cancel();
      }
      ContentStore.getInstance().markAudioDownloaded(request, 0, true);
      String dirPath = AppUtils.filesDir + File.separator + "te" + File.separator + request
            .getFolder() + "/economistgbr/audio/";
      File dir = new File(dirPath);
      // This removes the entire audio directory for the folder, not only this article's file.
      AppUtils.deleteRecursively(dir);
   }

   @Override
   protected void onPreExecute() {
      super.onPreExecute();
      // Runs on the UI thread before doInBackground, so the started status is recorded before any
      // network work.
      ContentStore.getInstance().markAudioDownloaded(request, 1,
            false);
      cancelled = true;
      success = false;
   }
}
