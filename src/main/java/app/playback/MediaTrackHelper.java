package app.playback;

import android.media.MediaMetadataRetriever;
import android.support.v4.media.MediaMetadataCompat;

import com.priraro.hummingbird.utils.AppUtils;

import java.io.File;

import app.base.BaseActivity2;
import app.model.Article;

/**
 * The track the audio service plays: the downloaded audio of the article last prepared, and the
 * playback speed the mini player chose.
 */
public class MediaTrackHelper {

    public static float playbackSpeed = 1.0f;

    private static MediaMetadataCompat currentMetadata;

    public static String getMediaRoot() {
        return "root";
    }

    public static MediaMetadataCompat getCurrentMetadata() {
        return currentMetadata;
    }

    /**
     * Makes the article's downloaded audio file (files/te/<folder>/economistgbr/audio/<name>) the
     * current track, with the file's duration, which the seek bar takes as its length. False when
     * the article has no such file.
     */
    public static boolean prepareTrack(Article article) {
        if (article == null || article.getAudioFilePath() == null) {
            return false;
        }
        File file = new File(AppUtils.filesDir + File.separator + "te" + File.separator + article.getFolder()
                + "/economistgbr/audio/" + new File(article.getAudioFilePath()).getName());
        if (!file.isFile() || file.length() == 0) {
            return false;
        }
        long duration = 0;
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(file.getAbsolutePath());
            duration = Long.parseLong(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
        } catch (Exception e) {
            // A file whose length can't be read still plays, without a length on the seek bar.
        } finally {
            try {
                retriever.release();
            } catch (Exception e) {
                // Nothing more to free.
            }
        }
        currentMetadata = new MediaMetadataCompat.Builder()
                .putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID, article.getFolder())
                .putString(MediaMetadataCompat.METADATA_KEY_MEDIA_URI, file.getAbsolutePath())
                .putLong(MediaMetadataCompat.METADATA_KEY_DURATION, duration)
                .putString(MediaMetadataCompat.METADATA_KEY_TITLE,
                        Article.decodeTitle(article.getTitles(), BaseActivity2.getLanguageIndex()))
                .build();
        return true;
    }
}
