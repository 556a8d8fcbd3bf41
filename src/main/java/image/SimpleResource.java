/*
 * Wraps a non-null object as a Glide Resource that frees nothing on recycle and reports a size of
 * 1, so cache accounting counts each one as one unit.
 */
package image;

import com.bumptech.glide.util.Preconditions;

import com.bumptech.glide.load.engine.Resource;

public class SimpleResource<T> implements Resource<T> {
    protected final T data;

    public SimpleResource(T data) {
        this.data = Preconditions.checkNotNull(data);
    }

    // 被封装的类.
    @Override
    public Class<T> getResourceClass() {
        return (Class<T>) data.getClass();
    }

    @Override
    public final T get() {
        return data;
    }

    // Do nothing
    @Override
    public void recycle() {
    }

    @Override
    public final int getSize() {
        return 1;
    }
}
