/*
 * Decodes bitmaps from parcel file descriptors by passing each call straight to the shared
 * Downsampler. The Downsampler does both the format check and the decode at the requested width
 * and height.
 */
package decode.bitmap;

import android.graphics.Bitmap;
import android.os.ParcelFileDescriptor;

import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.ResourceDecoder;
import com.bumptech.glide.load.engine.Resource;
import com.bumptech.glide.load.resource.bitmap.Downsampler;

import java.io.IOException;

public final class ParcelFileDescriptorBitmapDecoder implements ResourceDecoder<ParcelFileDescriptor, Bitmap> {
    private final Downsampler downsampler;

    public ParcelFileDescriptorBitmapDecoder(Downsampler downsampler) {
        this.downsampler = downsampler;
    }

    @Override
    public Resource<Bitmap> decode(ParcelFileDescriptor source, int width, int height, Options options)
            throws IOException {
        return downsampler.decode(source, width, height, options);
    }

    @Override
    public boolean handles(ParcelFileDescriptor source, Options options) {
        // The options are ignored here, so only the descriptor decides whether it is handled.
        return downsampler.handles(source);
    }
}
