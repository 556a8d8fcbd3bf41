/*
 * Serves Glide video-frame thumbnails for media-store video Uris. The Factory hands its context to
 * each new loader, and that loader keeps the application context. handles() accepts only
 * media-store video Uris. buildLoadData() then yields a ThumbFetcher only for thumbnail-sized
 * requests whose target-frame option is -1.
 */
package app.loader;

import android.content.Context;
import android.net.Uri;

import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.data.mediastore.MediaStoreUtil;
import com.bumptech.glide.load.data.mediastore.ThumbFetcher;

import java.io.InputStream;

import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.load.model.ModelLoaderFactory;
import com.bumptech.glide.load.model.MultiModelLoaderFactory;

import com.bumptech.glide.load.resource.bitmap.VideoDecoder;

import com.bumptech.glide.signature.ObjectKey;

/**
 * Loads {@link InputStream}s for {@link Uri}s.
 */
public class MediaStoreUriLoader
    implements ModelLoader<Uri, InputStream> {

  private final Context context;

  public MediaStoreUriLoader(Context context) {
    // Keeping the application context rather than the given one stops each loader from holding a
    // shorter-lived context, such as an Activity.
    this.context = context.getApplicationContext();
  }

  /**
   * Returns true only when the option is present and equals -1. An unset option (null) or a value
   * such as 1000 both give false.
   */
  private boolean isTimeoutInfinite(Options options) {
    Long timeout = options.get(VideoDecoder.TARGET_FRAME);
    return (timeout != null) && timeout == -1;
  }

  @Override
  public ModelLoader.LoadData<InputStream> buildLoadData(Uri uri, int width, int height,
      Options options) {
    // Both conditions must hold. A thumbnail-sized request with no target-frame option falls
    // through to null.
    if (MediaStoreUtil.isThumbnailSize(width, height) && isTimeoutInfinite(options)) {
      // The Uri alone is the cache key, so different sizes or options for one Uri share that key.
      return new ModelLoader.LoadData<>(new ObjectKey(uri), ThumbFetcher.buildVideoFetcher(context, uri));
    }
    // Null means this loader offers no data for the request.
    return null;
  }

  @Override
  public boolean handles(Uri uri) {
    return MediaStoreUtil.isMediaStoreVideoUri(uri);
  }

  /**
   * Creates {@link MediaStoreUriLoader}s.
   */
  public static class Factory implements ModelLoaderFactory<Uri, InputStream> {
    private final Context context;

    public Factory(Context context) {
      this.context = context;
    }

    @Override
    public ModelLoader<Uri, InputStream> build(MultiModelLoaderFactory multiFactory) {
      return new MediaStoreUriLoader(context);
    }

    @Override
    public void teardown() {
      // Do nothing.
    }
  }
}
