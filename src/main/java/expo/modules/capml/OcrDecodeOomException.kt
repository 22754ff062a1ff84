package expo.modules.capml

import expo.modules.kotlin.exception.CodedException

/**
 * The image could not be decoded within the heap even with its long edge capped
 * at 3072 pixels.
 */
private class OcrDecodeOomException(imageUri: String, cause: Throwable) :
  CodedException(
    "OCR_DECODE_OOM",
    "Out of memory decoding image: $imageUri (long edge capped at 3072)",
    cause
  )
