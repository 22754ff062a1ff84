package com.brirerex.ocr.model

/** A pixel position in the source image. */
data class OCRPoint(val x: Int, val y: Int)

/**
 * A detected text region in source-image coordinates: four corners (tl, tr, br, bl) for "quad"
 * boxes, the outline for "poly" boxes.
 */
data class OCRBox(val points: List<OCRPoint>)
