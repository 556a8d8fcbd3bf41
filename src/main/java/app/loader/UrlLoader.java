/*
 * Adapts java.net.URL models to whatever loader the registry resolves for GlideUrl to InputStream.
 * It wraps each URL and delegates, so caching, timeouts and fetching are all left to that inner
 * loader.
 */
package app.loader;

import com.bumptech.glide.load.Options;

import java.io.InputStream;
import java.net.URL;

import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.load.model.ModelLoaderFactory;
import com.bumptech.glide.load.model.MultiModelLoaderFactory;

/**
 * Loads {@link InputStream}s for {@link URL}s.
 */
public class UrlLoader implements ModelLoader<URL, InputStream> {

  private final ModelLoader<GlideUrl, InputStream> loader;

  public UrlLoader(ModelLoader<GlideUrl, InputStream> loader) {
    this.loader = loader;
  }

  @Override
  public LoadData<InputStream> buildLoadData(URL model, int width, int height, Options options) {
    // Width, height and options pass through unchanged, so the inner loader sees the same request
    // apart from the model type.
    return loader.buildLoadData(new GlideUrl(model), width, height, options);
  }

  @Override
  public boolean handles(URL url) {
    // Always true, because every URL is handed to the inner loader.
    return true;
  }

  /**
   * The default factory for {@link UrlLoader}s.
   */
  public static class Factory implements ModelLoaderFactory<URL, InputStream> {
    @Override
    public ModelLoader<URL, InputStream> build(MultiModelLoaderFactory multiFactory) {
      // The inner loader is resolved once, when this loader is built.
      return new UrlLoader(multiFactory.build(GlideUrl.class, InputStream.class));
    }

    @Override
    public void teardown() {
      // Do nothing.
    }
  }
}
