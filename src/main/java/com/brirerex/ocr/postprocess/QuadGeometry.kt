/*
 * Puts the four corners of a rotated rectangle in a fixed clockwise order. It sorts them by x,
 * then uses y within each x-pair to tell top from bottom.
 */
package com.brirerex.ocr.postprocess

import org.opencv.core.Point

object QuadGeometry {
    /**
     * Ordering: [topLeft, topRight, bottomRight, bottomLeft]
     */
    fun orderMinAreaRectPoints(points: Array<Point>): List<Point> {
        val sortedByX = points.sortedBy { it.x }
        // Image y grows downward, so the smaller y of the two leftmost points is the top. When the
        // two y values are equal, sortedByX[1] becomes top-left.
        val tl = if (sortedByX[1].y > sortedByX[0].y) sortedByX[0] else sortedByX[1]
        val bl = if (sortedByX[1].y > sortedByX[0].y) sortedByX[1] else sortedByX[0]
        val tr = if (sortedByX[3].y > sortedByX[2].y) sortedByX[2] else sortedByX[3]
        val br = if (sortedByX[3].y > sortedByX[2].y) sortedByX[3] else sortedByX[2]
        return listOf(tl, tr, br, bl)
    }
}
