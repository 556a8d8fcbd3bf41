/*
 * Serves Glide image thumbnails for media-store image Uris. The Factory passes its context to each
 * loader, and the loader keeps the application context. handles() accepts only media-store image
 * Uris, and buildLoadData() returns a fetcher only for thumbnail sizes.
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

import com.bumptech.glide.signature.ObjectKey;

/**
 * Loads {@link InputStream}s for {@link Uri}s.
 */
public class UriLoader
    implements ModelLoader<Uri, InputStream> {

  private final Context context;

  public UriLoader(Context context) {
    // The application context is stored so the loader does not keep a shorter-lived context alive.
    this.context = context.getApplicationContext();
  }

  @Override
  public LoadData<InputStream> buildLoadData(Uri uri, int width, int height,
      Options options) {
    // Unlike the video loader, no option is checked here, so thumbnail size alone decides.
    if (MediaStoreUtil.isThumbnailSize(width, height)) {
      return new LoadData<>(new ObjectKey(uri), ThumbFetcher.buildImageFetcher(context, uri));
    }
    // Null for any other size means this loader supplies nothing for the request.
    return null;
  }

  @Override
  public boolean handles(Uri uri) {
    // The decision rests only on the Uri's form, never on width, height or options.
    return MediaStoreUtil.isMediaStoreImageUri(uri);
  }

  /**
   * Creates {@link UriLoader}s.
   */
  public static class Factory implements ModelLoaderFactory<Uri, InputStream> {
    private final Context context;

    public Factory(Context context) {
      this.context = context;
    }

    @Override
    public ModelLoader<Uri, InputStream> build(MultiModelLoaderFactory multiFactory) {
      return new UriLoader(context);
    }

    @Override
    public void teardown() {
      // Do nothing.
    }
  }
}
