/*
 * Draws two words on a plain image, writes it to a PNG and runs detection on both the decoded
 * Bitmap and the Mat. It checks that both give the same two boxes and that each box covers its
 * word. It also checks the shapes of the detector input and the recognition batch. The detection
 * model must be under the ocr.models.dir property.
 */
package com.brirerex.ocr

import android.graphics.BitmapFactory
import com.brirerex.ocr.engine.DetectionEngine
import com.brirerex.ocr.engine.ORTSessionManager
import com.brirerex.ocr.postprocess.QuadTextCrop
import com.brirerex.ocr.preprocess.RecPreprocessor
import com.brirerex.ocr.util.OpenCVUtils
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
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
import java.io.File
import kotlin.math.ceil

@RunWith(RobolectricTestRunner::class)
class OcrDetectionTest {

    @Test
    fun detectsEachWordAndPreparesItsCrop() {
        OpenCVUtils.init(RuntimeEnvironment.getApplication())
        val img = Mat(160, 400, CvType.CV_8UC3, Scalar(235.0, 240.0, 245.0))
        val words = mapOf("HELLO" to Point(20.0, 60.0), "OCR" to Point(240.0, 130.0))
        val font = Imgproc.FONT_HERSHEY_SIMPLEX
        words.forEach { (w, at) -> Imgproc.putText(img, w, at, font, 1.2, Scalar(20.0, 20.0, 20.0), 2) }
        // PNG is lossless, so the decoded Bitmap holds the same pixels as img, and both detection
        // paths should agree.
        val png = File.createTempFile("words", ".png").apply { deleteOnExit() }
        Imgcodecs.imwrite(png.path, img)
        val model = System.getProperty("ocr.models.dir") + "/package/assets/ch_PP-OCRv4_det_infer.onnx"

        ORTSessionManager(model).use { ort ->
            val engine = DetectionEngine(ort, PaddleOCRConfig())
            val result = engine.detect(BitmapFactory.decodeFile(png.path))
            assertEquals(result.boxes, engine.detect(img).boxes)
            assertEquals(2, result.boxes.size)
            words.forEach { (w, at) ->
                val size = Imgproc.getTextSize(w, font, 1.2, 2, null)
                // putText puts the word's baseline at at.y, so its top is at.y minus the text
                // height; each bound allows 3 pixels, and single() fails when no box or more than
                // one box matches.
                result.boxes.single { b ->
                    b.points.minOf { it.x } <= at.x + 3 && b.points.maxOf { it.x } >= at.x + size.width - 3 &&
                        b.points.minOf { it.y } <= at.y - size.height + 3 && b.points.maxOf { it.y } >= at.y - 3
                }
            }
            // 160 / 32 = 5 stays 160; 400 / 32 = 12.5 rounds half to even to 12, giving 384.
            assertEquals(listOf(1, 3, 160, 384), result.inputShape)
            val crops = result.boxes.map { QuadTextCrop.crop(img, it) }
            val rec = RecPreprocessor.preprocessBatch(crops)
            // Each crop scaled to height 48 keeps its aspect ratio, e.g. a 30x120 crop becomes 192
            // wide; the batch width must equal the widest of these.
            val maxW = crops.maxOf { ceil(48.0 * it.cols() / it.rows()).toInt() }.toLong()
            assertArrayEquals(longArrayOf(2, 3, 48, maxW), rec.shape)
        }
    }
}
