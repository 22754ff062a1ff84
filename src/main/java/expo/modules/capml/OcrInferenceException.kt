package expo.modules.capml

import expo.modules.kotlin.exception.CodedException

/** A PP-OCR inference pass threw. */
private class OcrInferenceException(cause: Throwable) :
  CodedException(
    "OCR_INFERENCE_FAILED",
    "PP-OCR inference failed: ${cause.javaClass.simpleName}: ${cause.message}",
    cause
  )
