package engine.load;

import com.bumptech.glide.load.data.DataFetcher;
import load.DataSource;
import load.Key;
import load.Transformation;
import model.ModelLoader;

import java.io.File;
import java.util.List;

/**
 * Looks up transformed resources in the disk cache for each pair of source key and resource class.
 * It starts loading the first cache file that has a usable model loader.
 */
class DataCacheGenerator implements DataGenerator,
        DataFetcher.DataCallback<Object> {
    private final DecodeHelper<?> helper;
    private final DataGenerator.Callback callback;
    private int sourceIndex;
    private Key sourceKey;
    private List<ModelLoader<File, ?>> modelLoaders;
    private int modelLoaderIndex;
    /**
     * Starts at -1 so the first increment in startNext() selects index 0.
     */
    private int resourceClassIndex = -1;
    private volatile ModelLoader.LoadData<?> loadData;
    private File cacheFile;
    private ResourceCacheKey originalKey;

    DataCacheGenerator(DecodeHelper<?> helper, DataGenerator.Callback callback) {
        this.helper = helper;
        this.callback = callback;
    }

    private boolean hasNextModelLoader() {
        return modelLoaderIndex < modelLoaders.size();
    }

    /**
     * Attempts to find and load a cache file corresponding to a source key, using all registered
     * resource classes, and modelLoaders.
     * <p>
     * On each call to this method we loop through the registered resource classes for the
     * current source key to find one for which a cache file exists. If a cache file exists, we then
     * loop through the modelLoaders for that file to find one whose data class has a load path, and
     * start loading with it.
     *
     * @return True if a ModelLoader capable of loading a cache file
     * is successfully found and a load attempt is started,
     * false otherwise.
     */
    @Override
    public boolean startNext() {
        List<Key> sourceIds = helper.getCacheKeys();
        if (sourceIds.isEmpty()) {
            return false;
        }
        List<Class<?>> resourceClasses = helper.getRegisteredResourceClasses();
        if (resourceClasses.isEmpty()) {
            // With no registered resource classes, a File transcode reports that nothing started.
            // Any other transcode class is an error.
            if (File.class.equals(helper.getTranscodeClass())) {
                return false;
            }
            throw new IllegalStateException(
                    "Failed to find any load path from " + helper.getModelClass() + " to "
                            + helper.getTranscodeClass());
        }
        // Advances the resource class first and the source key second. With 2 keys and 3 classes
        // that is up to 6 cache lookups. The indices persist in fields, so the next call resumes
        // where this one stopped.
        while (modelLoaders == null || !hasNextModelLoader()) {
            resourceClassIndex++;
            if (resourceClassIndex >= resourceClasses.size()) {
                sourceIndex++;
                if (sourceIndex >= sourceIds.size()) {
                    return false;
                }
                resourceClassIndex = 0;
            }

            Key sourceId = sourceIds.get(sourceIndex);
            Class<?> resourceClass = resourceClasses.get(resourceClassIndex);
            Transformation<?> transformation = helper.getTransformation(resourceClass);
            // The key includes size, transformation and options, so only a file cached with the
            // same settings matches.
            originalKey =
                    new ResourceCacheKey(
                            helper.getArrayPool(),
                            sourceId,
                            helper.getSignature(),
                            helper.getWidth(),
                            helper.getHeight(),
                            transformation,
                            resourceClass,
                            helper.getOptions());
            cacheFile = helper.getDiskCache().get(originalKey);
            if (cacheFile != null) {
                this.sourceKey = sourceId;
                // An empty loader list keeps the while loop going to the next key and class pair.
                modelLoaders = helper.getModelLoaders(cacheFile);
                modelLoaderIndex = 0;
            }
        }

        // Cleared so that a fetcher from an earlier call is not reported or cancelled.
        loadData = null;
        boolean started = false;
        while (!started && hasNextModelLoader()) {
            // The index advances before use, so a later call continues after this loader.
            ModelLoader<File, ?> modelLoader = modelLoaders.get(modelLoaderIndex++);
            loadData =
                    modelLoader.buildLoadData(
                            cacheFile, helper.getWidth(), helper.getHeight(), helper.getOptions());
            // A loader is used only if the helper has a load path for its fetcher's getDataClass().
            if (loadData != null && helper.hasLoadPath(loadData.fetcher.a())) {
                started = true;
                loadData.fetcher.loadData(helper.getPriority(), this);
            }
        }

        return started;
    }

    @Override
    public void onLoadFailed(Exception e) {
        // Failures are reported against the transformed cache key.
        callback.onDataFetcherFailed(originalKey, e, loadData.fetcher, DataSource.RESOURCE_DISK_CACHE);
    }

    @Override
    public void cancel() {
        // loadData is volatile and can be reassigned between the check and the call, so it is read
        // once.
        ModelLoader.LoadData<?> local = loadData;
        if (local != null) {
            local.fetcher.cancel();
        }
    }

    @Override
    public void onDataReady(Object data) {
        callback.onDataFetcherReady(sourceKey, data, loadData.fetcher, DataSource.RESOURCE_DISK_CACHE,
                originalKey);
    }
}
