/*
 * Glide decoder for ImageDecoder sources. decode reads the request's options and builds a header
 * listener that picks the allocator, memory policy, target size and color space once the image
 * size is known. Subclasses implement decodeBitmap, which runs the actual ImageDecoder decode with
 * that listener and wraps the result as a Resource.
 */
package image;

import android.annotation.SuppressLint;
import android.graphics.ColorSpace;
import android.graphics.ImageDecoder;
import android.os.Build;
import android.util.Log;
import android.util.Size;

import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.PreferredColorSpace;
import com.bumptech.glide.load.ResourceDecoder;

import java.io.IOException;

import com.bumptech.glide.load.engine.Resource;

import com.bumptech.glide.load.resource.bitmap.DownsampleStrategy;
import com.bumptech.glide.load.resource.bitmap.Downsampler;
import com.bumptech.glide.load.resource.bitmap.HardwareConfigState;

/**
 * 图片解码器
 *
 */
public abstract class ResourceImageDecoder<T> implements ResourceDecoder<ImageDecoder.Source, T> {

    /**
     * Shared Glide state that decides whether a hardware bitmap is allowed for a given size.
     */
    final HardwareConfigState hardwareConfigState = HardwareConfigState.getInstance();
    // 是否能够被解码。 默认都能
    @Override
    public final boolean handles(ImageDecoder.Source source, Options options) {
        // Being final, this cannot be narrowed by a subclass to limit which sources it accepts.
        return true;
    }

    @Override
    public final Resource<T> decode(ImageDecoder.Source source, int width, int height,
                                    Options options) throws IOException {

        final DecodeFormat decodeFormat = options.get(Downsampler.DECODE_FORMAT);
        final DownsampleStrategy downsampler = options.get(DownsampleStrategy.OPTION);
        // The option may be unset. The null check treats that as false and avoids unboxing a null
        // Boolean.
        final boolean allowHardwareConfig =
                options.get(Downsampler.ALLOW_HARDWARE_CONFIG) != null
                        && options.get(Downsampler.ALLOW_HARDWARE_CONFIG);
        final PreferredColorSpace colorSpaceOption = options.get(Downsampler.PREFERRED_COLOR_SPACE);
        return decodeBitmap(
                source,
                width,
                height,
                new ImageDecoder.OnHeaderDecodedListener() {
                    @Override
                    @SuppressLint("Override")
                    public void onHeaderDecoded(
                            ImageDecoder decoder, ImageDecoder.ImageInfo info, ImageDecoder.Source source) {
                        // The hardware allocator is chosen only when the request allows it and the
                        // shared state accepts the requested width and height. Otherwise the
                        // pixels go in software memory.
                        if (hardwareConfigState.isHardwareConfigAllowed(
                                width,
                                height,
                                allowHardwareConfig,
                                false)) {
                            decoder.setAllocator(ImageDecoder.ALLOCATOR_HARDWARE);
                        } else {
                            decoder.setAllocator(ImageDecoder.ALLOCATOR_SOFTWARE);
                        }

                        // A preference for RGB_565 maps to ImageDecoder's low-RAM policy, which
                        // lets it pick a smaller pixel format. Other formats keep the default
                        // policy.
                        if (decodeFormat == DecodeFormat.PREFER_RGB_565) {
                            decoder.setMemorySizePolicy(ImageDecoder.MEMORY_POLICY_LOW_RAM);
                        }


                        // Returning false makes a truncated or corrupt image fail the decode with
                        // the exception, instead of giving a partly filled bitmap.
                        decoder.setOnPartialImageListener(
                                new ImageDecoder.OnPartialImageListener() {
                                    @Override
                                    public boolean onPartialImage(ImageDecoder.DecodeException exception) {
                                        return false;
                                    }
                                });

                        Size size = info.getSize();

                        int sampledWidth = size.getWidth();
                        int sampledHeight = size.getHeight();
                        // Integer.MIN_VALUE 表示使用原图尺寸
                        int targetWidth = width == Integer.MIN_VALUE ? sampledWidth : width;
                        int targetHeight = height == Integer.MIN_VALUE ? sampledHeight : height;

                        // The strategy compares the header size with the target size. For a
                        // 2000x1000 image and a factor of 0.25, the decoder is asked for 500x250,
                        // and Math.round rounds each product to the nearest pixel.
                        float exactScaleFactor =
                                downsampler.getScaleFactor(sampledWidth, sampledHeight, targetWidth, targetHeight);
                        int scaledWidth = Math.round(sampledWidth * exactScaleFactor);
                        int scaledHeight = Math.round(sampledHeight * exactScaleFactor);

                        if (Log.isLoggable("ImageDecoder", Log.VERBOSE)) {
                            Log.v(
                                    "ImageDecoder",
                                    "Resizing from ["
                                            + size.getWidth()
                                            + "x"
                                            + size.getHeight()
                                            + "] to ["
                                            + scaledWidth
                                            + "x"
                                            + scaledHeight
                                            + "] scaleFactor: "
                                            + exactScaleFactor);
                        }

                        // Setting the target size here, after the header is read and before the
                        // pixels are decoded, makes ImageDecoder scale while decoding rather than
                        // produce a full-size bitmap.
                        decoder.setTargetSize(scaledWidth, scaledHeight);

                        // On API 28 and above, Display P3 is chosen only when it was requested and
                        // the source's own color space is wide gamut; otherwise sRGB is used.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                            boolean isDisplayP3 =
                                    colorSpaceOption == PreferredColorSpace.DISPLAY_P3
                                            && info.getColorSpace() != null
                                            && info.getColorSpace().isWideGamut();
                            decoder.setTargetColorSpace(
                                    ColorSpace.get(
                                            isDisplayP3 ? ColorSpace.Named.DISPLAY_P3 : ColorSpace.Named.SRGB));
                        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            decoder.setTargetColorSpace(ColorSpace.get(ColorSpace.Named.SRGB));
                        }
                    }
                });
    }

    /**
     * The settings chosen above take effect only if the implementation passes the listener to its
     * ImageDecoder call. width and height are the values given to decode.
     */
    protected abstract Resource<T> decodeBitmap(
            ImageDecoder.Source source,
            int width,
            int height,
            ImageDecoder.OnHeaderDecodedListener listener)
            throws IOException;
}
