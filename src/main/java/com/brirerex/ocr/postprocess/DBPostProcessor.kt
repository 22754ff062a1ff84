package com.brirerex.ocr.postprocess

import com.brirerex.ocr.model.OCRBox
import com.brirerex.ocr.model.OCRPoint
import com.brirerex.ocr.util.MathUtils
import org.locationtech.jts.geom.Coordinate
import org.locationtech.jts.geom.GeometryFactory
import org.locationtech.jts.geom.Polygon
import org.opencv.core.Core
import org.opencv.core.CvType
import org.opencv.core.Mat
import org.opencv.core.MatOfPoint
import org.opencv.core.MatOfPoint2f
import org.opencv.core.Point
import org.opencv.core.Scalar
import org.opencv.imgproc.Imgproc
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.min

/**
 * PaddleOCR's DB post-processing: turns the detection probability map into text boxes.
 */
object DBPostProcessor {

    /**
     * Candidates with a shorter side under 3 map pixels are dropped before scoring. After
     * unclipping, the limit is MIN_SIZE + 2, i.e. 5.
     */
    private const val MIN_SIZE = 3
    private val geometryFactory = GeometryFactory()

    /**
     * @param pred      probability map of shape (1, 1, mapH, mapW), flattened
     * @param boxType   "quad" for four-corner boxes, "poly" for outlines
     * @param scoreMode "fast" scores the mean probability inside the box, anything else inside the
     *                  contour ("quad" only)
     * @return boxes scaled from the map to a srcW x srcH image
     */
    fun process(
        pred: FloatArray,
        shape: LongArray,
        thresh: Double,
        boxThresh: Double,
        unclipRatio: Double,
        maxCandidates: Int,
        useDilation: Boolean,
        scoreMode: String,
        boxType: String,
        srcH: Int,
        srcW: Int,
    ): List<OCRBox> {
        // Resolved before any Mat is allocated, so an unknown box type throws without leaving
        // native memory behind.
        val candidate: (Mat, MatOfPoint) -> List<Point>? = when (boxType) {
            "quad" -> { map, contour -> quadFromContour(map, contour, boxThresh, unclipRatio, scoreMode) }
            "poly" -> { map, contour -> polyFromContour(map, contour, boxThresh, unclipRatio) }
            else -> throw IllegalArgumentException("box type can only be quad or poly: $boxType")
        }
        // shape is (1, 1, mapH, mapW), and pred must hold mapH * mapW floats in row-major order.
        val mapH = shape[2].toInt()
        val mapW = shape[3].toInt()
        val predMat = Mat(mapH, mapW, CvType.CV_32FC1)
        predMat.put(0, 0, pred)

        // 255 where the probability is strictly above thresh, 0 elsewhere.
        val bitmap = Mat()
        Core.compare(predMat, Scalar(thresh), bitmap, Core.CMP_GT)
        // A 2x2 kernel grows each region by one pixel to the right and down.
        if (useDilation) {
            val kernel = Mat.ones(2, 2, CvType.CV_8UC1)
            Imgproc.dilate(bitmap, bitmap, kernel)
            kernel.release()
        }
        val contours = ArrayList<MatOfPoint>()
        val hierarchy = Mat()
        // RETR_LIST returns every contour, holes included, without nesting. The hierarchy is
        // therefore released unused.
        Imgproc.findContours(bitmap, contours, hierarchy, Imgproc.RETR_LIST, Imgproc.CHAIN_APPROX_SIMPLE)
        hierarchy.release()
        bitmap.release()

        val boxes = ArrayList<OCRBox>()
        // Only the first maxCandidates contours in findContours order are considered, not the best
        // scoring ones.
        for (contour in contours.take(maxCandidates)) {
            // null means the contour was too small, scored below boxThresh, or could not be grown.
            val points = candidate(predMat, contour) ?: continue
            // Map to source pixels, rounded half to even as numpy does, and clipped to the image.
            boxes.add(
                OCRBox(
                    points.map {
                        // E.g. x 14.25 on an 80-wide map for a 160-wide image gives 28.5, which
                        // rounds to 28. Clipping admits srcW and srcH themselves.
                        OCRPoint(
                            MathUtils.roundHalfToEven(it.x * srcW / mapW).coerceIn(0, srcW),
                            MathUtils.roundHalfToEven(it.y * srcH / mapH).coerceIn(0, srcH),
                        )
                    },
                ),
            )
        }
        // Released only after the loop, because each candidate reads its contour.
        contours.forEach { it.release() }
        predMat.release()
        return boxes
    }

    private fun quadFromContour(
        pred: Mat,
        contour: MatOfPoint,
        boxThresh: Double,
        unclipRatio: Double,
        scoreMode: String,
    ): List<Point>? {
        val (box, shortSide) = miniBox(contour.toList())
        if (shortSide < MIN_SIZE) return null
        // "fast" averages over the min-area rectangle. Any other mode averages over the contour
        // itself.
        val score = if (scoreMode == "fast") meanScore(pred, box) else meanScore(pred, contour.toList())
        if (score < boxThresh) return null
        val expanded = unclip(box, unclipRatio) ?: return null
        // The grown outline is rounded, so it is boxed again to get four corners.
        val (grown, grownShortSide) = miniBox(expanded)
        return if (grownShortSide < MIN_SIZE + 2) null else grown
    }

    private fun polyFromContour(pred: Mat, contour: MatOfPoint, boxThresh: Double, unclipRatio: Double): List<Point>? {
        val curve = MatOfPoint2f(*contour.toArray())
        val approx = MatOfPoint2f()
        // Tolerance is 0.2% of the closed perimeter; e.g. a perimeter of 100 allows 0.2 pixels.
        Imgproc.approxPolyDP(curve, approx, 0.002 * Imgproc.arcLength(curve, true), true)
        val points = approx.toList()
        curve.release()
        approx.release()
        // Fewer than four points are dropped before scoring.
        if (points.size < 4) return null
        if (meanScore(pred, points) < boxThresh) return null
        val expanded = unclip(points, unclipRatio) ?: return null
        // Only the size check uses the min-area rectangle; the grown outline itself is returned.
        return if (miniBox(expanded).second < MIN_SIZE + 2) null else expanded
    }

    /**
     * @return the min-area rectangle's corners ordered tl, tr, br, bl, and its shorter side.
     */
    private fun miniBox(points: List<Point>): Pair<List<Point>, Double> {
        val mat = MatOfPoint2f(*points.toTypedArray())
        val rect = Imgproc.minAreaRect(mat)
        mat.release()
        val corners = Array(4) { Point() }
        rect.points(corners)
        // Ordered, because the order of rect.points follows the rectangle's angle.
        return QuadGeometry.orderMinAreaRectPoints(corners) to min(rect.size.width, rect.size.height)
    }

    /**
     * Mean probability inside the polygon [points], over their bounding rectangle clipped to the
     * map.
     */
    private fun meanScore(pred: Mat, points: List<Point>): Double {
        // Bounds are floored or ceiled, then clamped, so only the part of the polygon inside the
        // map is scored.
        val xMin = floor(points.minOf { it.x }).toInt().coerceIn(0, pred.cols() - 1)
        val xMax = ceil(points.maxOf { it.x }).toInt().coerceIn(0, pred.cols() - 1)
        val yMin = floor(points.minOf { it.y }).toInt().coerceIn(0, pred.rows() - 1)
        val yMax = ceil(points.maxOf { it.y }).toInt().coerceIn(0, pred.rows() - 1)
        // Inclusive bounds, hence the + 1 on each side.
        val mask = Mat.zeros(yMax - yMin + 1, xMax - xMin + 1, CvType.CV_8UC1)
        // MatOfPoint truncates the shifted coordinates to ints, as PaddleOCR's astype("int32").
        val polygon = MatOfPoint(*points.map { Point(it.x - xMin, it.y - yMin) }.toTypedArray())
        Imgproc.fillPoly(mask, listOf(polygon), Scalar(1.0))
        val roi = pred.submat(yMin, yMax + 1, xMin, xMax + 1)
        val score = Core.mean(roi, mask).`val`[0]
        roi.release()
        polygon.release()
        mask.release()
        return score
    }

    /**
     * Grows the polygon outward by area * unclipRatio / perimeter with round joins.
     *
     * @return the grown outline without its closing point, or null when the offset does not give
     *         one non-empty polygon
     */
    private fun unclip(points: List<Point>, unclipRatio: Double): List<Point>? {
        // The first point is repeated because a JTS ring must be closed.
        val ring = (points + points.first()).map { Coordinate(it.x, it.y) }.toTypedArray()
        val polygon = geometryFactory.createPolygon(ring)
        // E.g. a 39 x 9 rectangle: 351 * 1.5 / 96 gives about 5.48.
        val distance = polygon.area * unclipRatio / polygon.length
        val expanded = polygon.buffer(distance)
        // A result that is not a single Polygon, such as a MultiPolygon, is rejected.
        if (expanded !is Polygon || expanded.isEmpty) return null
        return expanded.exteriorRing.coordinates.dropLast(1).map { Point(it.x, it.y) }
    }
}
