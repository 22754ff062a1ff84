package com.brirerex.ocr.preprocess

import android.graphics.Bitmap
import com.brirerex.ocr.util.BitmapUtils
import com.brirerex.ocr.util.ImageUtils
import org.opencv.core.Core
import org.opencv.core.CvType
import org.opencv.core.Mat
import org.opencv.core.Scalar
import org.opencv.imgproc.Imgproc

/**
 * Mat-based detection preprocessing.
 *
 * - scale = 1/255
 * - mean = (0.485, 0.456, 0.406)
 * - std  = (0.229, 0.224, 0.225)
 * - output: CHW float32 tensor with shape (1, 3, resizedH, resizedW)
 */
object DetPreprocessor {

    private val mean = doubleArrayOf(0.485, 0.456, 0.406)
    private val std = doubleArrayOf(0.229, 0.224, 0.225)
    private const val scale = 1.0 / 255.0

    /**
     * @param bitmap        Input image, converted to a BGR Mat first
     * @param limitSideLen  Target side length for resize
     * @param limitType     "min" or "max"
     * @param maxSideLimit  Maximum side length to prevent oversized images
     * @param imgMode       Channel order fed to the model: "BGR" or "RGB"
     */
    fun preprocess(
        bitmap: Bitmap,
        limitSideLen: Int,
        limitType: String,
        maxSideLimit: Int,
        imgMode: String,
    ): DetPreprocessResult {
        val bgrMat = BitmapUtils.bitmapToBGRMat(bitmap)
        try {
            // The BGR Mat from the bitmap is freed even if preprocessing throws; the other
            // overload does not release its input.
            return preprocess(bgrMat, limitSideLen, limitType, maxSideLimit, imgMode)
        } finally {
            bgrMat.release()
        }
    }

    fun preprocess(
        src: Mat,
        limitSideLen: Int,
        limitType: String,
        maxSideLimit: Int,
        imgMode: String,
    ): DetPreprocessResult {
        val origH = src.rows()
        val origW = src.cols()

        // Convert BGR input to RGB when the model expects RGB
        val rgbMat = when (imgMode.uppercase()) {
            "RGB" -> {
                val converted = Mat()
                Imgproc.cvtColor(src, converted, Imgproc.COLOR_BGR2RGB)
                converted
            }
            else -> src // keep BGR
        }

        // Resize (keeps color order)
        val resized = ImageUtils.resizeToMultipleOf32(rgbMat, limitSideLen, limitType, maxSideLimit)
        // Identity check frees only the Mat made here; src belongs to the caller and must stay
        // valid.
        if (rgbMat !== src) rgbMat.release()

        val resizedH = resized.rows()
        val resizedW = resized.cols()

        // Convert to float and normalize
        val floatMat = Mat(resizedH, resizedW, CvType.CV_32FC3)
        // Values stay in 0..255 after conversion; the 1/255 scaling happens per channel below.
        resized.convertTo(floatMat, CvType.CV_32F)

        // Normalize per-channel: out[c] = (pixel[c] * scale - mean[c]) / std[c]
        val channels = ArrayList<Mat>()
        Core.split(floatMat, channels)
        // mean[c] and std[c] are applied to channel c in whatever order imgMode produced, so
        // channel 0 is R in RGB mode and B otherwise; e.g. a value of 255 in channel 0 gives (1.0
        // - 0.485) / 0.229 ≈ 2.249.
        for (c in 0 until 3) {
            Core.multiply(channels[c], Scalar(scale), channels[c])
            Core.subtract(channels[c], Scalar(mean[c]), channels[c])
            Core.divide(channels[c], Scalar(std[c]), channels[c])
        }

        resized.release()
        floatMat.release()

        // Copy channels into CHW layout
        val area = resizedH * resizedW
        val data = FloatArray(3 * area)

        for (c in 0 until 3) {
            val channel = channels[c]
            val channelData = FloatArray(area)
            // Reads the whole continuous single-channel plane of rows times cols floats in
            // row-major order.
            channel.get(0, 0, channelData)
            // Channel c fills the slice starting at c * h * w, giving the CHW layout of shape (1,
            // 3, h, w).
            System.arraycopy(channelData, 0, data, c * area, area)
            channel.release()
        }

        // Original size is kept so detections on the resized tensor can be scaled back to the
        // input image.
        return DetPreprocessResult(data, longArrayOf(1, 3, resizedH.toLong(), resizedW.toLong()), origH, origW)
    }
}
