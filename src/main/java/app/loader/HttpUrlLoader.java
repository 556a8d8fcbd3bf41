package app.loader;

import com.bumptech.glide.load.data.HttpUrlFetcher;

import com.bumptech.glide.load.Option;
import com.bumptech.glide.load.Options;

import java.io.InputStream;

import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.ModelCache;
import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.load.model.ModelLoaderFactory;
import com.bumptech.glide.load.model.MultiModelLoaderFactory;

/**
 * Default model loader for loading {@link InputStream}s for http/https Urls.
 */
public class HttpUrlLoader implements ModelLoader<GlideUrl, InputStream> {
  /**
   * The maximum time in ms to connect until we give up and timeout.
   */
  public static final Option<Integer> TIMEOUT = Option.memory("com.bumptech.glide.load.model.stream.HttpGlideUrlLoader.Timeout", 2500);

  private final ModelCache<GlideUrl, GlideUrl> modelCache;

  public HttpUrlLoader(ModelCache<GlideUrl, GlideUrl> modelCache) {
    this.modelCache = modelCache;
  }

  @Override
  public LoadData<InputStream> buildLoadData(GlideUrl model, int width, int height, Options options) {
    // Reuse an equal cached url if there is one, otherwise cache this one.
    GlideUrl url = model;

    // Without a cache, each model is used as given.
    if (modelCache != null) {
      // Every entry is stored under 0 x 0, so a url is shared across all requested sizes.
      url = modelCache.get(model, 0, 0);
      if (url == null) {
        modelCache.put(model, 0, 0, model);
        url = model;
      }
    }

    // TIMEOUT carries a default of 2500 ms for options that do not set it.
    int timeout = options.get(TIMEOUT);
    return new LoadData<>(url, new HttpUrlFetcher(url, timeout));
  }

  @Override
  public boolean handles(GlideUrl model) {
    // Always load URLs.
    return true;
  }

  /**
   * The default factory for producing HttpUrlLoaders.
   */
  public static class Factory implements ModelLoaderFactory<GlideUrl, InputStream> {

    /**
     * One cache of up to 500 urls per factory, shared by every loader that factory builds.
     */
    private final ModelCache<GlideUrl, GlideUrl> modelCache = new ModelCache<>(500);

    @Override
    public ModelLoader<GlideUrl, InputStream> build(MultiModelLoaderFactory multiFactory) {
      return new HttpUrlLoader(modelCache);
    }

    @Override
    public void teardown() {
      // Do nothing.
    }
  }
}
