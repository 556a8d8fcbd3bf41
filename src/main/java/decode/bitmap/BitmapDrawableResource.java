/*
 * Adapts a bitmap resource into one that yields BitmapDrawable objects. create is the entry point,
 * and it returns null only when there is no bitmap resource. Size, initialization and recycling
 * all go to the wrapped bitmap resource, so this class holds no memory of its own to manage.
 */
package decode.bitmap;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

import com.bumptech.glide.load.engine.Initializable;
import com.bumptech.glide.load.engine.Resource;
import com.bumptech.glide.util.Preconditions;

public final class BitmapDrawableResource implements Resource<BitmapDrawable>, Initializable {
    private final Resources resources;
    private final Resource<Bitmap> bitmapResource;

    /**
     * Both arguments are checked here, so a null Resources throws, while a null bitmap resource
     * never reaches this constructor because of create's guard.
     */
    private BitmapDrawableResource(Resources resources, Resource<Bitmap> bitmapResource) {
        this.resources = Preconditions.checkNotNull(resources);
        this.bitmapResource = Preconditions.checkNotNull(bitmapResource);
    }

    // Returns null when there is no bitmap resource to wrap.
    public static Resource<BitmapDrawable> create(Resources resources, Resource<Bitmap> bitmapResource) {
        if (bitmapResource == null) {
            return null;
        }
        return new BitmapDrawableResource(resources, bitmapResource);
    }

    @Override
    public int getSize() {
        // Size is taken from the wrapped bitmap resource alone; the drawable wrapper is not
        // counted.
        return bitmapResource.getSize();
    }

    @Override
    public Class<BitmapDrawable> getResourceClass() {
        return BitmapDrawable.class;
    }

    @Override
    public BitmapDrawable get() {
        // Each call builds a new drawable around bitmapResource.get(), using the stored Resources.
        return new BitmapDrawable(resources, bitmapResource.get());
    }

    @Override
    public void initialize() {
        // Initialization is forwarded only when the wrapped resource supports it; otherwise this
        // method does nothing.
        Resource<Bitmap> bitmap = this.bitmapResource;
        if (bitmap instanceof Initializable) {
            ((Initializable) bitmap).initialize();
        }
    }

    @Override
    public void recycle() {
        bitmapResource.recycle();
    }
}
