package com.brirerex.ocr.preprocess

import org.opencv.core.Core
import org.opencv.core.CvType
import org.opencv.core.Mat
import org.opencv.core.Scalar
import org.opencv.core.Size
import org.opencv.imgproc.Imgproc
import kotlin.math.ceil

/**
 * Recognition preprocessing:
 *  - Fixed height 48
 *  - Adaptive width max 3200
 *  - (pixel/127.5) - 1.0
 *  - CHW float32
 */
object RecPreprocessor {

    private const val FIXED_HEIGHT = 48
    private const val MAX_IMG_W = 3200

    /**
     * Preprocess a batch of cropped text line images for recognition.
     * Each image is padded to the same width (max width in batch).
     *
     * @param crops  List of original Mat images (BGR, then converted to RGB internally)
     * @return RecPreprocessResult with tensor data and shape
     */
    fun preprocessBatch(crops: List<Mat>): RecPreprocessResult {
        val resized = ArrayList<Mat>(crops.size)

        for (crop in crops) {
            val rgb = Mat()
            Imgproc.cvtColor(crop, rgb, Imgproc.COLOR_BGR2RGB)

            val h = rgb.rows()
            val w = rgb.cols()
            // A zero-height crop falls back to ratio 1.0 to avoid dividing by zero.
            val ratio = if (h > 0) w.toDouble() / h else 1.0
            // Width keeps the aspect ratio at height 48, rounded up and capped at 3200; e.g.
            // 200x40 has ratio 5.0, giving width 240. Very long lines are squeezed by the cap.
            val dynW = ceil(FIXED_HEIGHT * ratio).toInt().coerceAtMost(MAX_IMG_W)

            val dst = Mat()
            Imgproc.resize(rgb, dst, Size(dynW.toDouble(), FIXED_HEIGHT.toDouble()), 0.0, 0.0, Imgproc.INTER_LINEAR)
            rgb.release()

            resized.add(dst)
        }

        // Find max width in batch (for padding)
        var maxW = resized.first().cols()
        for (r in resized) {
            if (r.cols() > maxW) maxW = r.cols()
        }
        val batchSize = resized.size

        // Normalize: (pixel / 127.5) - 1.0
        val normalized = ArrayList<Mat>(batchSize)
        for (r in resized) {
            val floatMat = Mat(r.rows(), r.cols(), CvType.CV_32FC3)
            r.convertTo(floatMat, CvType.CV_32F)
            // Maps 0..255 to -1..1; e.g. 0 becomes -1.0, 127.5 becomes 0.0, 255 becomes 1.0.
            Core.divide(floatMat, Scalar(127.5, 127.5, 127.5), floatMat)
            Core.subtract(floatMat, Scalar(1.0, 1.0, 1.0), floatMat)
            normalized.add(floatMat)
            r.release()
        }
        resized.clear()

        // Create padded batch images (pad with zeros after normalization = neutral pixel)
        val padded = ArrayList<Mat>(batchSize)
        for (n in normalized) {
            if (n.cols() == maxW) {
                padded.add(n)
            } else {
                // Zero after normalization matches mid-gray input, so narrower crops are padded on
                // the right up to the batch's widest width.
                val pad = Mat(FIXED_HEIGHT, maxW, CvType.CV_32FC3, Scalar(0.0))
                // The submat shares memory with pad, so copying into roi writes the crop into
                // pad's left part.
                val roi = pad.submat(0, FIXED_HEIGHT, 0, n.cols())
                n.copyTo(roi)
                roi.release()
                n.release()
                padded.add(pad)
            }
        }
        normalized.clear()

        // Convert to CHW layout
        val planeSize = FIXED_HEIGHT * maxW
        val data = FloatArray(batchSize * 3 * planeSize)

        for (i in 0 until batchSize) {
            val mat = padded[i]
            val channels = ArrayList<Mat>()
            Core.split(mat, channels)
            for (c in 0 until 3) {
                val channelData = FloatArray(planeSize)
                channels[c].get(0, 0, channelData)
                // Image i channel c goes at offset (i * 3 + c) * 48 * maxW, giving NCHW of shape
                // (batch, 3, 48, maxW).
                System.arraycopy(channelData, 0, data, (i * 3 + c) * planeSize, planeSize)
                channels[c].release()
            }
            mat.release()
        }
        padded.clear()

        return RecPreprocessResult(
            data,
            longArrayOf(batchSize.toLong(), 3, FIXED_HEIGHT.toLong(), maxW.toLong()),
        )
    }
}
