package com.brirerex.ocr.preprocess

/**
 * Result of recognition preprocessing.
 */
data class RecPreprocessResult(
    val tensorData: FloatArray,
    val shape: LongArray,
)
