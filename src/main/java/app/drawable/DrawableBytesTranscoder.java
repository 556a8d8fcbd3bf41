package app.drawable;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.bumptech.glide.load.resource.bitmap.BitmapResource;

import com.bumptech.glide.load.engine.Resource;

import com.bumptech.glide.load.Options;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;

import com.bumptech.glide.load.resource.gif.GifDrawable;

import com.bumptech.glide.load.resource.transcode.ResourceTranscoder;

/**
 * An {@link ResourceTranscoder} that converts {@link Drawable}s into byte arrays using either
 * the bitmap transcoder or the {@link GifDrawable} transcoder depending on whether the
 * underlying data is {@link BitmapDrawable} or {@link GifDrawable} respectively.
 * <p/>
 * If the underlying drawable is neither a {@link BitmapDrawable}  nor a {@link GifDrawable},
 * this transcoder returns null.
 */
public final class DrawableBytesTranscoder implements ResourceTranscoder<Drawable, byte[]> {
    private final BitmapPool bitmapPool;
    private final ResourceTranscoder<Bitmap, byte[]> bitmapTranscoder;
    private final ResourceTranscoder<GifDrawable, byte[]> gifTranscoder;

    public DrawableBytesTranscoder(
            BitmapPool bitmapPool,
            ResourceTranscoder<Bitmap, byte[]> bitmapTranscoder,
            ResourceTranscoder<GifDrawable, byte[]> gifTranscoder) {
        this.bitmapPool = bitmapPool;
        this.bitmapTranscoder = bitmapTranscoder;
        this.gifTranscoder = gifTranscoder;
    }

    @Override
    public Resource<byte[]> transcode(Resource<Drawable> toTranscode, Options options) {
        Drawable drawable = toTranscode.get();
        // Only these two drawable types have an encoder. Any other drawable falls through to the
        // null below, so callers must handle a null resource.
        if (drawable instanceof BitmapDrawable) {
            // The drawable's bitmap is wrapped in a new resource tied to the pool, rather than the
            // drawable resource being passed on.
            return bitmapTranscoder.transcode(BitmapResource.obtain(((BitmapDrawable) drawable).getBitmap(),
                    bitmapPool), options);
        } else if (drawable instanceof GifDrawable) {
            // The same resource object is passed on, only retyped. The instanceof check just above
            // is what makes this cast hold.
            return gifTranscoder.transcode(toGifResource(toTranscode), options);
        } else {
            return null;
        }
    }

    /**
     * Unchecked cast through the raw type. It is valid only because callers first check that the
     * drawable is a GifDrawable.
     */
    private static Resource<GifDrawable> toGifResource(Resource<Drawable> resource) {
        // We know this is safe because if the underlying Drawable is not a GifDrawable, we won't
        // call this.
        return (Resource<GifDrawable>) (Resource) resource;
    }
}
