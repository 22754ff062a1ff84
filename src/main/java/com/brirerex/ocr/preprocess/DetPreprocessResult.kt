package com.brirerex.ocr.preprocess

/**
 * Result of detection preprocessing.
 *
 * @property tensorData   CHW float32 data, shape (1, 3, h, w) flattened
 * @property shape        Tensor shape [1, 3, h, w]
 * @property originalH    Height of the original (pre-resize) image
 * @property originalW    Width of the original image
 */
data class DetPreprocessResult(
    val tensorData: FloatArray,
    val shape: LongArray,
    val originalH: Int,
    val originalW: Int,
)
