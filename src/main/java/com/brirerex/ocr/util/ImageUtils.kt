package com.brirerex.ocr.util

import org.opencv.core.Mat
import org.opencv.core.Size
import org.opencv.imgproc.Imgproc
import kotlin.math.max
import kotlin.math.min

object ImageUtils {

    /**
     * PaddleOCR's DetResizeForTest: scale so the side named by [limitType] meets [limitSideLen],
     * cap the long side at [maxSideLimit], then round each side to a multiple of 32 (at least 32).
     *
     * @param limitType "max" shrinks a long side above limitSideLen; "min" grows a short side below it
     * @return a new resized Mat; [mat] is left as is
     */
    fun resizeToMultipleOf32(mat: Mat, limitSideLen: Int, limitType: String, maxSideLimit: Int): Mat {
        val h = mat.rows()
        val w = mat.cols()
        var ratio = when (limitType) {
            "max" -> if (max(h, w) > limitSideLen) limitSideLen.toDouble() / max(h, w) else 1.0
            "min" -> if (min(h, w) < limitSideLen) limitSideLen.toDouble() / min(h, w) else 1.0
            else -> throw IllegalArgumentException("Unsupported limit type: $limitType")
        }
        // The cap is applied after the limit type, so it wins; e.g. 20x1000 at "min" 64 would give
        // 64x3200, and a cap of 200 gives 4x200.
        if (max(h, w) * ratio > maxSideLimit) ratio = maxSideLimit.toDouble() / max(h, w)

        // Sides are truncated to whole pixels first, as PaddleOCR's int(h * ratio) does, then
        // rounded half to even like Python's round; e.g. 80 gives 2.5 * 32 -> 64, 48 gives 64.
        val resizeH = max(MathUtils.roundHalfToEven((h * ratio).toInt() / 32.0) * 32, 32)
        val resizeW = max(MathUtils.roundHalfToEven((w * ratio).toInt() / 32.0) * 32, 32)

        val resized = Mat()
        // Size takes the width first, then the height.
        Imgproc.resize(mat, resized, Size(resizeW.toDouble(), resizeH.toDouble()))
        return resized
    }
}
