/*
 * Decodes one data source into a transcoded resource by trying a list of DecodePaths in order
 * until one returns a result. load borrows an exception list from a pool and hands it to
 * decodeWithPaths, which records each path's GlideException there. The list goes back to the pool
 * in a finally block. If no path succeeds, a GlideException carrying failureMessage and a copy of
 * the collected causes is thrown.
 */
package engine.load;

import androidx.core.util.Pools;
import com.bumptech.glide.load.data.e_2;
import load.Options;
import util.Preconditions;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class LoadPath<Data, ResourceType, Transcode> {
    private final Class<Data> dataClass;

    private final List<? extends DecodePath<Data, ResourceType, Transcode>> decodePaths;

    private final Pools.Pool<List<Throwable>> listPool;

    private final String failureMessage;

    public LoadPath(Class<Data> dataClass,
                    Class<ResourceType> resourceClass,
                    Class<Transcode> transcodeClass,
                    List<DecodePath<Data, ResourceType, Transcode>> decodePaths,
                    Pools.Pool<List<Throwable>> listPool) {
        this.dataClass = dataClass;
        this.listPool = listPool;
        // The constructor rejects an empty list of paths, so at least one decode attempt is always
        // made.
        this.decodePaths = Preconditions.checkNotEmpty(decodePaths);
        // Built once per LoadPath, for example "Failed LoadPath{InputStream->Bitmap->Drawable}".
        failureMessage = "Failed LoadPath{" + dataClass.getSimpleName() + "->"
                + resourceClass.getSimpleName() + "->"
                + transcodeClass.getSimpleName() + "}";
    }

    private Resource<Transcode> decodeWithPaths(e_2<Data> rewinder,
                                                Options options,
                                                int width,
                                                int height,
                                                DecodePath.DecodeCallback<ResourceType> callback,
                                                List<Throwable> exceptions) throws GlideException {
        Resource<Transcode> result = null;

        int size = decodePaths.size();

        for (int i = 0; i < size; i++) {
            DecodePath<Data, ResourceType, Transcode> path = decodePaths.get(i);

            try {
                // A path that returns null without throwing adds nothing to exceptions, and the
                // loop moves on to the next path.
                result = path.decode(rewinder, width, height, options, callback);
            } catch (GlideException ex) {
                exceptions.add(ex);
            }

            if (result != null) {
                break;
            }
        }

        if (result == null) {
            // The pooled list returns to the pool when load finishes, so the exception keeps its
            // own copy instead of a list that will be reused.
            throw new GlideException(failureMessage, new ArrayList<>(exceptions));
        }

        return result;
    }

    public Resource<Transcode> load(e_2<Data> rewinder,
                                    Options options,
                                    int width,
                                    int height,
                                    DecodePath.DecodeCallback<ResourceType> callback) throws GlideException {
        // Fails fast if the pool hands back null instead of a list.
        List<Throwable> exceptions = Preconditions.checkNotNull(listPool.acquire());
        try {
            return decodeWithPaths(rewinder, options, width, height, callback, exceptions);
        } finally {
            // Releasing in finally returns the list to the pool whether decoding succeeds or
            // throws.
            listPool.release(exceptions);
        }
    }

    @Override
    public String toString() {
        return "LoadPath{" + "decodePaths=" + Arrays.toString(decodePaths.toArray()) + '}';
    }
}
