package expo.modules.capml

import expo.modules.kotlin.exception.CodedException

/**
 * The OpenCV native library (libopencv_java4.so) could not be loaded.
 */
private class OcrOpenCvUnavailableException :
  CodedException(
    "OCR_OPENCV_UNAVAILABLE",
    "Cannot load the OpenCV native library (libopencv_java4.so)",
    null
  )
