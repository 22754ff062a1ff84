package expo.modules.capml

import expo.modules.kotlin.exception.CodedException

/** The image URI resolved but the bitmap could not be decoded (corrupt/unsupported file). */
private class InvalidImageException(imageUri: String, cause: Throwable?) :
  CodedException("INVALID_IMAGE", "Cannot load image from URI: $imageUri", cause)
