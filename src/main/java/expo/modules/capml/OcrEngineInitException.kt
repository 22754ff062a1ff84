package expo.modules.capml

import expo.modules.kotlin.exception.CodedException

/** The PP-OCR engine failed to initialize. */
private class OcrEngineInitException(cause: Throwable) :
  CodedException(
    "OCR_ENGINE_INIT_FAILED",
    "Cannot initialize the PP-OCR engine: ${cause.javaClass.simpleName}: ${cause.message}",
    cause
  )
