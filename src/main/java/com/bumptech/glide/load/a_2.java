/*
 * Works out an image's orientation or type by asking each header parser in list order and
 * returning the first definite answer. The public methods differ only in what they read: a
 * file-descriptor rewinder, an input stream or a byte buffer. Each wraps its source in a small
 * callback, f_2 for orientation or g_2 for type, that puts the source back where it started after
 * every parser. Methods c and g then run the loop and stop at the first result that is not -1 or
 * UNKNOWN.
 */
package com.bumptech.glide.load;

import com.bumptech.glide.load.data.ParcelFileDescriptorRewinder;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.List;

import com.bumptech.glide.load.engine.bitmap_recycle.ArrayPool;
import com.bumptech.glide.load.resource.bitmap.RecyclableBufferedInputStream;

public final class a_2 {

    private interface f_2 {
        int a(ImageHeaderParser imageHeaderParser) throws IOException;
    }

    private interface g_2 {
        ImageHeaderParser.ImageType a(ImageHeaderParser imageHeaderParser) throws IOException;
    }

    /**
     * Reads the orientation from a file descriptor. Each parser gets a new buffered stream over
     * the rewound descriptor, and its buffers come from arrayPool.
     */
    public static int a(List<ImageHeaderParser> list, final ParcelFileDescriptorRewinder rewinder, final ArrayPool arrayPool) throws IOException {
        return c(list, new f_2() {
            @Override // com.bumptech.glide.load.a_2.f_2
            public int a(ImageHeaderParser parser) throws IOException {
                InputStream bufferedStream = null;
                int orientation;
                try {
                    // Rewinding before the stream is opened means each parser reads from the start
                    // of the file, not from where the previous parser stopped.
                    bufferedStream = new RecyclableBufferedInputStream(new FileInputStream(rewinder.rewindAndGet().getFileDescriptor()), arrayPool);
                    orientation = parser.getOrientation(bufferedStream, arrayPool);
                    return orientation;
                } finally {
                    if (bufferedStream != null) {
                        try {
                            bufferedStream.close();
                        } catch (IOException ioException2) {
                            // Ignored.
                        }
                    }
                    // Rewinds again after the close, so the next parser, or the caller once the
                    // loop ends, finds the descriptor back at the start.
                    rewinder.rewindAndGet();
                }
            }
        });
    }

    /**
     * Reads the orientation from a stream. A null stream returns -1 without asking any parser.
     */
    public static int b(List<ImageHeaderParser> list, InputStream stream, final ArrayPool arrayPool) throws IOException {
        if (stream == null) {
            return -1;
        }
        InputStream bufferedStream = stream;
        // A stream that does not support mark is wrapped here, so that reset can rewind it between
        // parsers.
        if (!stream.markSupported()) {
            bufferedStream = new RecyclableBufferedInputStream(stream, arrayPool);
        }
        // The read limit is 5242880 bytes. If a parser reads further than that past the mark,
        // reset may be unable to return to it.
        bufferedStream.mark(5242880);
        final InputStream signatureStream = bufferedStream;
        return c(list, new f_2() {
            @Override // com.bumptech.glide.load.a_2.f_2
            public int a(ImageHeaderParser parser) throws IOException {
                try {
                    return parser.getOrientation(signatureStream, arrayPool);
                } finally {
                    // The reset runs whether the parser returned or threw, so the next parser and
                    // the caller both see the stream at the marked point.
                    signatureStream.reset();
                }
            }
        });
    }

    /**
     * Calls the callback on each parser in order and returns the first result that is not -1. For
     * example, if the first of two parsers returns -1 and the second returns 6, the result is 6.
     * An empty list, or -1 from every parser, gives -1, and an IOException from any parser ends
     * the loop and propagates.
     */
    private static int c(List<ImageHeaderParser> list, f_2 orientationParser) throws IOException {
        int parsersSize = list.size();
        for (int i = 0; i < parsersSize; i++) {
            int orientation = orientationParser.a(list.get(i));
            if (orientation != -1) {
                return orientation;
            }
        }
        return -1;
    }

    /**
     * Reads the type from a file descriptor. It uses the same rewind, open, close and rewind cycle
     * as method a, but calls getType.
     */
    public static ImageHeaderParser.ImageType d(List<ImageHeaderParser> list, final ParcelFileDescriptorRewinder rewinder, final ArrayPool arrayPool) throws IOException {
        return g(list, new g_2() {
            @Override // com.bumptech.glide.load.a_2.g_2
            public ImageHeaderParser.ImageType a(ImageHeaderParser parser) throws IOException {
                InputStream bufferedStream = null;
                try {
                    bufferedStream = new RecyclableBufferedInputStream(new FileInputStream(rewinder.rewindAndGet().getFileDescriptor()), arrayPool);
                    return parser.getType(bufferedStream);
                } finally {
                    if (bufferedStream != null) {
                        try {
                            bufferedStream.close();
                        } catch (IOException ioException2) {
                            // Ignored.
                        }
                    }
                    rewinder.rewindAndGet();
                }
            }
        });
    }

    /**
     * The stream version of d. A null stream gives UNKNOWN, and the mark and reset around each
     * parser work as in b.
     */
    public static ImageHeaderParser.ImageType e(List<ImageHeaderParser> list, InputStream stream, final ArrayPool arrayPool) throws IOException {
        if (stream == null) {
            return ImageHeaderParser.ImageType.UNKNOWN;
        }
        InputStream bufferedStream = stream;
        if (!stream.markSupported()) {
            bufferedStream = new RecyclableBufferedInputStream(stream, arrayPool);
        }
        bufferedStream.mark(5242880);
        final InputStream signatureStream = bufferedStream;
        return g(list, new g_2() {
            @Override // com.bumptech.glide.load.a_2.g_2
            public ImageHeaderParser.ImageType a(ImageHeaderParser parser) throws IOException {
                try {
                    return parser.getType(signatureStream);
                } finally {
                    signatureStream.reset();
                }
            }
        });
    }

    /**
     * Reads the type from a byte buffer. A null buffer gives UNKNOWN.
     */
    public static ImageHeaderParser.ImageType f(List<ImageHeaderParser> list, final ByteBuffer byteBuffer) throws IOException {
        if (byteBuffer == null) {
            return ImageHeaderParser.ImageType.UNKNOWN;
        }
        return g(list, new g_2() {
            @Override // com.bumptech.glide.load.a_2.g_2
            public ImageHeaderParser.ImageType a(ImageHeaderParser parser) throws IOException {
                // Saves the position and restores it in finally, so every parser starts at the
                // same offset whatever getType does to the buffer.
                int position = byteBuffer.position();
                try {
                    return parser.getType(byteBuffer);
                } finally {
                    byteBuffer.position(position);
                }
            }
        });
    }

    /**
     * The type version of c. It returns the first result that is not UNKNOWN, or UNKNOWN when the
     * list is empty or no parser recognises the data.
     */
    private static ImageHeaderParser.ImageType g(List<ImageHeaderParser> list, g_2 typeParser) throws IOException {
        int parsersSize = list.size();
        for (int i = 0; i < parsersSize; i++) {
            ImageHeaderParser.ImageType type = typeParser.a(list.get(i));
            if (type != ImageHeaderParser.ImageType.UNKNOWN) {
                return type;
            }
        }
        return ImageHeaderParser.ImageType.UNKNOWN;
    }
}
