package com.brirerex.ocr

/**
 * Text-detection settings, defaulting to PaddleOCR's text-detection defaults.
 */
data class PaddleOCRConfig(
    val detLimitSideLen: Int = 64,
    val detLimitType: String = "min",
    val detMaxSideLimit: Int = 4000,
    val detImgMode: String = "BGR",
    val detThresh: Double = 0.3,
    val detBoxThresh: Double = 0.6,
    val detUnclipRatio: Double = 1.5,
    val detMaxCandidates: Int = 1000,
    val detUseDilation: Boolean = false,
    val detScoreMode: String = "fast",
    val detBoxType: String = "quad",
)
