/*
 * Turns a detected text box into an upright BGR crop. It fits a minimum-area rectangle to the box
 * points and orders its corners with QuadGeometry. The output size comes from the rectangle's edge
 * lengths, and the source is perspective-warped to that size. Crops at least 1.5 times taller than
 * wide are turned a quarter turn counterclockwise. The caller owns the returned Mat, and the
 * intermediate Mats are released here.
 */
package com.brirerex.ocr.postprocess

import com.brirerex.ocr.model.OCRBox
import org.opencv.core.Core
import org.opencv.core.CvType
import org.opencv.core.Mat
import org.opencv.core.MatOfPoint2f
import org.opencv.core.Point
import org.opencv.core.Size
import org.opencv.imgproc.Imgproc
import kotlin.math.hypot
import kotlin.math.max

/**
 * Warp a quadrilateral text region into an axis-aligned crop.
 */
object QuadTextCrop {

    private const val VERTICAL_CROP_RATIO = 1.5

    /**
     * @return BGR CV_8UC3 Mat cropped from [src] according to [box].
     */
    fun crop(src: Mat, box: OCRBox): Mat {
        val srcPts = box.points.map { Point(it.x.toDouble(), it.y.toDouble()) }
        val mop = MatOfPoint2f().apply { fromList(srcPts) }
        // Fitting a rectangle to the box points means even a skewed or irregular quad maps cleanly
        // onto the axis-aligned output.
        val minRect = Imgproc.minAreaRect(mop)
        mop.release()

        val ordered = Array(4) { Point() }
        minRect.points(ordered)
        val orderedList = QuadGeometry.orderMinAreaRectPoints(ordered)

        // Width is the longer of the top and bottom edges, truncated to an integer: edges of 99.6
        // and 100.4 give 100. The floor of 1 keeps the Mat from being empty.
        val width = max(
            hypot(orderedList[0].x - orderedList[1].x, orderedList[0].y - orderedList[1].y),
            hypot(orderedList[2].x - orderedList[3].x, orderedList[2].y - orderedList[3].y),
        ).toInt().coerceAtLeast(1)
        val height = max(
            hypot(orderedList[0].x - orderedList[3].x, orderedList[0].y - orderedList[3].y),
            hypot(orderedList[1].x - orderedList[2].x, orderedList[1].y - orderedList[2].y),
        ).toInt().coerceAtLeast(1)

        val srcMat = MatOfPoint2f().apply { fromList(orderedList) }
        val dstMat = MatOfPoint2f().apply {
            fromList(
                listOf(
                    Point(0.0, 0.0),
                    Point(width.toDouble(), 0.0),
                    Point(width.toDouble(), height.toDouble()),
                    Point(0.0, height.toDouble()),
                ),
            )
        }
        val transform = Imgproc.getPerspectiveTransform(srcMat, dstMat)
        srcMat.release()
        dstMat.release()

        val dst = Mat(height, width, CvType.CV_8UC3)
        Imgproc.warpPerspective(
            src,
            dst,
            transform,
            Size(width.toDouble(), height.toDouble()),
            Imgproc.INTER_CUBIC,
            Core.BORDER_REPLICATE,
        )
        transform.release()

        // A crop 30 wide and 60 tall has a ratio of 2.0, so it is rotated and returned as 60 wide
        // by 30 tall.
        if (dst.rows().toDouble() / dst.cols() >= VERTICAL_CROP_RATIO) {
            val rotated = Mat()
            Core.rotate(dst, rotated, Core.ROTATE_90_COUNTERCLOCKWISE)
            dst.release()
            return rotated
        }
        return dst
    }
}
