/*
 * Runs the detection path once end to end and prints each stage. It loads OpenCV and takes the
 * image named by the ocr.image property, or draws one. It then runs the detection model found
 * under the ocr.models.dir property, crops every detected box and builds the recognition batch
 * from those crops. The ONNX session is closed by use when the block ends, also on the early
 * return.
 */
package com.brirerex.ocr

import com.brirerex.ocr.engine.DetectionEngine
import com.brirerex.ocr.engine.ORTSessionManager
import com.brirerex.ocr.postprocess.QuadTextCrop
import com.brirerex.ocr.preprocess.RecPreprocessor
import com.brirerex.ocr.util.OpenCVUtils
import org.junit.Test
import org.junit.runner.RunWith
import org.opencv.core.CvType
import org.opencv.core.Mat
import org.opencv.core.Point
import org.opencv.core.Scalar
import org.opencv.imgcodecs.Imgcodecs
import org.opencv.imgproc.Imgproc
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * The OCR library's start: detect text, crop each box upright and build the recognition batch.
 * Image: system property `ocr.image`, else a drawn one.
 */
@RunWith(RobolectricTestRunner::class)
class OcrExample {

    @Test
    fun run() {
        // OpenCV must be loaded before any Mat is created below.
        println("OpenCV loaded: ${OpenCVUtils.init(RuntimeEnvironment.getApplication())}")
        val imagePath = System.getProperty("ocr.image")
        // imread gives an empty Mat for a path it cannot read, which prints as 0x0.
        val image = if (imagePath != null) Imgcodecs.imread(imagePath) else drawnImage()
        println("image: ${imagePath ?: "drawn"} ${image.cols()}x${image.rows()}")

        val model = System.getProperty("ocr.models.dir") + "/package/assets/ch_PP-OCRv4_det_infer.onnx"
        ORTSessionManager(model).use { ort ->
            val result = DetectionEngine(ort, PaddleOCRConfig()).detect(image)
            println("input shape: ${result.inputShape}")
            println(
                "timings: preprocess ${result.preprocessMs} ms, inference ${result.inferenceMs} ms, " +
                    "postprocess ${result.postprocessMs} ms, total ${result.timeMs} ms",
            )
            result.boxes.forEachIndexed { i, box ->
                println("box $i: ${box.points.joinToString(" ") { "(${it.x},${it.y})" }}")
            }
            // Returning here leaves run() but still closes the session; with no boxes,
            // preprocessBatch is never called.
            if (result.boxes.isEmpty()) return
            val crops = result.boxes.map { QuadTextCrop.crop(image, it) }
            println("crops: ${crops.joinToString(" ") { "${it.cols()}x${it.rows()}" }}")
            println("rec tensor shape: ${RecPreprocessor.preprocessBatch(crops).shape.toList()}")
        }
    }

    private fun drawnImage(): Mat {
        // 200 rows by 480 columns in light grey; by ImageUtils' rule with the default short-side
        // limit of 64, no scaling is needed, and 200 rounds to 192 while 480 stays 480.
        val img = Mat(200, 480, CvType.CV_8UC3, Scalar(240.0, 240.0, 240.0))
        val font = Imgproc.FONT_HERSHEY_SIMPLEX
        Imgproc.putText(img, "Hello", Point(30.0, 70.0), font, 1.5, Scalar(30.0, 30.0, 30.0), 3)
        Imgproc.putText(img, "PaddleOCR", Point(180.0, 150.0), font, 1.5, Scalar(30.0, 30.0, 30.0), 3)
        return img
    }
}
