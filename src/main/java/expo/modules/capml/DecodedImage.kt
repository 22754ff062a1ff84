package expo.modules.capml

import android.graphics.Bitmap

/**
 * Result of decoding an image URI.
 *
 * @property exifReadFailed true when the bitmap decoded fine but its EXIF Orientation
 * block could not be read, so it was not rotated upright.
 */
private class DecodedImage(val bitmap: Bitmap, val exifReadFailed: Boolean)
