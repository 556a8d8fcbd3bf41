/*
 * Decodes image files into bitmaps, optionally downsampled to about 70% of an ImageView's current
 * size. loadImageInto first tries a full-size decode and retries with a power-of-two sample size
 * only when that returns null.
 */
package com.priraro.hummingbird.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

public class BitmapUtils {
  /**
   * Doubles the sample size while both halved dimensions still exceed the request; for 4000x3000
   * and 700x500 it goes 1, 2, 4 and stops because 500 is not above 700.
   */
  public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth,
      int reqHeight) {

    final int height = options.outHeight;
    final int width = options.outWidth;
    int inSampleSize = 1;

    if (height > reqHeight || width > reqWidth) {
      final int halfHeight = height / 2;
      final int halfWidth = width / 2;

      while ((halfHeight / inSampleSize) > reqHeight && (halfWidth / inSampleSize) > reqWidth) {
        inSampleSize *= 2;
      }
    }

    return inSampleSize;
  }

  public static Bitmap decodeSampledBitmap(String path, ImageView imageView,
                                           boolean isSampled, Bitmap.Config config) {

    final BitmapFactory.Options options = new BitmapFactory.Options();

    options.inJustDecodeBounds = true;
    options.inPreferredConfig = config;

    // Scale the image down to 70% of the view's size
    if (isSampled) {
      // Read only the image bounds so the sample size can be computed
      BitmapFactory.decodeFile(path, options);
      options.inSampleSize = calculateInSampleSize(options, (int)(imageView.getWidth() * 0.7), (int)(imageView.getHeight() * 0.7));
    }

    // Must be reset, or the final decode would again return only bounds and no pixels.
    options.inJustDecodeBounds = false;

    try {
      return BitmapFactory.decodeFile(path, options);
    }
    catch (OutOfMemoryError ex) {
      return null;
    }
  }

  public static void loadImageInto(String path, ImageView imageView) {
    Bitmap bitmap = decodeSampledBitmap(path, imageView, false, Bitmap.Config.RGB_565);
    if(bitmap == null) {
      bitmap = decodeSampledBitmap(path, imageView, true, Bitmap.Config.RGB_565);
    }
    imageView.setImageBitmap(bitmap);
  }
}
