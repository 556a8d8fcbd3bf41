/*
 * Wraps a Resource in a pooled holder whose recycle is deferred while it is locked; the pool keeps
 * up to 20 holders and is thread-safe. obtain returns a locked holder. While the holder is locked,
 * recycle only sets needsRecycle. unlock clears the lock and then runs that deferred recycle,
 * which recycles the wrapped resource and returns the holder to the pool.
 */
package engine.load;

import androidx.core.util.Pools;
import com.bumptech.glide.load.engine.Resource;
import com.bumptech.glide.util.Preconditions;
import com.bumptech.glide.util.pool.FactoryPools;
import com.bumptech.glide.util.pool.StateVerifier;

final class PooledResource<Z> implements Resource<Z>,
        FactoryPools.Poolable {

    private static final Pools.Pool<PooledResource<?>> POOL = FactoryPools.threadSafe(
            /* size= */ 20,
            new FactoryPools.Factory<PooledResource<?>>() {
                @Override
                public PooledResource<?> create() {
                    return new PooledResource<>();
                }
            });

    private final StateVerifier stateVerifier = StateVerifier.newInstance();
    private Resource<Z> resource;
    private boolean isLocked;

    private boolean needsRecycle;

    private void init(Resource<Z> resource) {
        needsRecycle = false;
        // Every holder starts locked, so no recycle takes effect until unlock is called.
        isLocked = true;
        this.resource = resource;
    }

    @SuppressWarnings("unchecked")
    static <Z> PooledResource<Z> obtain(Resource<Z> resource) {
        PooledResource<Z> result = Preconditions.checkNotNull((PooledResource<Z>) POOL.acquire());
        result.init(resource);
        return result;
    }

    private void release() {
        // The reference is cleared so an idle pooled holder does not keep the recycled resource
        // reachable.
        resource = null;
        POOL.release(this);
    }

    @Override
    public synchronized void recycle() {
        stateVerifier.throwIfRecycled();
        needsRecycle = true;
        // While the holder is locked, the recycle waits for unlock. Once it is unlocked, the
        // wrapped resource is recycled and the holder goes back to the pool.
        if (!isLocked) {
            resource.recycle();
            release();
        }
    }

    @Override
    public int getSize() {
        return resource.getSize();
    }

    @Override
    public Class<Z> getResourceClass() {
        return resource.getResourceClass();
    }

    @Override
    public StateVerifier getVerifier() {
        return stateVerifier;
    }

    @Override
    public Z get() {
        return resource.get();
    }

    synchronized void unlock() {
        stateVerifier.throwIfRecycled();
        if (!isLocked) {
            // Calling unlock twice throws here, because there is no lock left to release.
            throw new IllegalStateException("Already unlocked");
        }
        isLocked = false;
        if (needsRecycle) {
            // recycle is also synchronized, and Java locks are reentrant, so this call runs under
            // the monitor unlock already holds.
            recycle();
        }
    }
}
