/*
 * Decodes a bitmap from an InputStream through the Downsampler, wrapping the source in three
 * layers, in order: a buffered stream, an exception-capturing stream and a mark-enforcing stream.
 * DecodeCallback shares the first two with the decode. It fixes the buffer's mark limit once
 * bounds are read and, after decoding, rethrows any IOException that the exception stream
 * captured. The pooled wrappers are released in a finally block whatever the outcome.
 */
package decode.bitmap;

import android.graphics.Bitmap;

import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.ResourceDecoder;
import com.bumptech.glide.load.engine.Resource;
import com.bumptech.glide.load.engine.bitmap_recycle.ArrayPool;
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.Downsampler;
import com.bumptech.glide.load.resource.bitmap.RecyclableBufferedInputStream;
import com.bumptech.glide.util.ExceptionPassthroughInputStream;
import com.bumptech.glide.util.MarkEnforcingInputStream;

import java.io.IOException;
import java.io.InputStream;

public class StreamBitmapDecoder implements ResourceDecoder<InputStream, Bitmap> {
    private final Downsampler downsampler;
    private final ArrayPool byteArrayPool;

    public StreamBitmapDecoder(Downsampler downsampler, ArrayPool byteArrayPool) {
        this.downsampler = downsampler;
        this.byteArrayPool = byteArrayPool;
    }

    @Override
    public Resource<Bitmap> decode(InputStream source, int width, int height, Options options)
            throws IOException {
        // Only a buffered stream created here is released afterwards.
        boolean ownsBufferedStream = false;
        RecyclableBufferedInputStream is;
        // Reusing a caller's RecyclableBufferedInputStream avoids buffering twice, and the caller
        // keeps the duty to release it.
        if (source instanceof RecyclableBufferedInputStream) {
            is = (RecyclableBufferedInputStream) source;
        } else {
            ownsBufferedStream = true;
            is = new RecyclableBufferedInputStream(source, byteArrayPool);
        }
        // obtain is paired with the release() in the finally block below.
        ExceptionPassthroughInputStream exceptionStream =
                ExceptionPassthroughInputStream.obtain(is);
        MarkEnforcingInputStream imageReader = new MarkEnforcingInputStream(exceptionStream);
        // The Downsampler reads through imageReader, while the callback holds is and
        // exceptionStream directly, so it sees the same buffer and the same captured exception as
        // the decode.
        DecodeCallback callbacks = new DecodeCallback(is, exceptionStream);
        try {
            return downsampler.decode(imageReader, width, height, options, callbacks);
        } finally {
            // This runs even when decode throws, so the exception stream is always returned.
            exceptionStream.release();
            if (ownsBufferedStream) {
                is.release();
            }
        }
    }

    @Override
    public boolean handles(InputStream source, Options options) {
        return downsampler.handles(source);
    }

    /**
     * Holds the streams of a single decode call, which is why decode creates a new instance each
     * time.
     */
    static class DecodeCallback implements Downsampler.DecodeCallbacks {
        private final RecyclableBufferedInputStream stream;
        private final ExceptionPassthroughInputStream exceptionStream;

        DecodeCallback(RecyclableBufferedInputStream bufferedStream,
                ExceptionPassthroughInputStream exceptionStream) {
            this.stream = bufferedStream;
            this.exceptionStream = exceptionStream;
        }

        @Override
        public void onDecodeComplete(BitmapPool bitmapPool, Bitmap bitmap) throws IOException {
            IOException ioExceptionFromDownsampler = exceptionStream.getException();

            // When getException() returns an IOException, any decoded bitmap goes back to the pool
            // before the exception is rethrown.
            if (ioExceptionFromDownsampler != null) {
                if (bitmap != null) {
                    bitmapPool.put(bitmap);
                }
                throw ioExceptionFromDownsampler;
            }
        }

        @Override
        public void onObtainBounds() {
            // The Downsampler calls this after reading image bounds; the buffered stream's mark
            // limit is fixed at that point for the rest of the decode.
            stream.fixMarkLimit();
        }
    }
}
