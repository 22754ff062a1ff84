/*
 * Checks the library's rules on small made-up inputs: the resize arithmetic, the DB
 * post-processing of a probability map, and the upright turning of a tall crop. It also checks the
 * channel order and normalisation of the detection input, and small utilities. OpenCV is loaded
 * before each test.
 */
package com.brirerex.ocr

import android.graphics.Bitmap
import android.graphics.Color
import com.brirerex.ocr.model.OCRBox
import com.brirerex.ocr.model.OCRPoint
import com.brirerex.ocr.postprocess.DBPostProcessor
import com.brirerex.ocr.postprocess.QuadTextCrop
import com.brirerex.ocr.preprocess.DetPreprocessor
import com.brirerex.ocr.util.ImageUtils
import com.brirerex.ocr.util.OpenCVUtils
import com.brirerex.ocr.util.YamlUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.opencv.core.Core
import org.opencv.core.CvType
import org.opencv.core.Mat
import org.opencv.core.Point
import org.opencv.core.Scalar
import org.opencv.imgproc.Imgproc
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class OcrRulesTest {

    @Before
    fun loadOpenCv() {
        assertTrue(OpenCVUtils.init(RuntimeEnvironment.getApplication()))
    }

    private fun resized(h: Int, w: Int, side: Int, type: String, cap: Int = 4000) =
        ImageUtils.resizeToMultipleOf32(Mat(h, w, CvType.CV_8UC3), side, type, cap).let { it.rows() to it.cols() }

    @Test
    fun resizeFollowsLimitTypeCapAndRoundsHalfToEven() {
        // 64 / 40 = 1.6 scales 40x100 to 64x160, both already multiples of 32; 960 / 1000 = 0.96
        // gives 96x960.
        assertEquals(64 to 160, resized(40, 100, 64, "min"))
        assertEquals(96 to 960, resized(100, 1000, 960, "max"))
        // Already within the limit: ratio 1, 48 / 32 = 1.5 -> 2 and 80 / 32 = 2.5 -> 2.
        assertEquals(64 to 64, resized(48, 80, 960, "max"))
        // 20x1000 would grow to 64x3200; the cap of 200 gives 4x200: 4 -> 32 floor, 200 -> 192.
        assertEquals(32 to 192, resized(20, 1000, 64, "min", 200))
        // An unknown limit type throws before any resizing.
        assertThrows(IllegalArgumentException::class.java) { resized(10, 10, 64, "long") }
    }

    @Test
    fun dbPostProcessKeepsConfidentRegionsGrownAndScaled() {
        val map = Mat.zeros(40, 80, CvType.CV_32FC1)
        map.submat(2, 12, 20, 60).setTo(Scalar(0.9))
        // 0.5 passes the binarising thresh of 0.3, so this band becomes a contour, but its mean is
        // below the box thresh of 0.6 and it is dropped.
        map.submat(25, 35, 20, 60).setTo(Scalar(0.5))
        val pred = FloatArray(40 * 80).also { map.get(0, 0, it) }
        // A 40x80 map and an 80x160 source double every coordinate.
        fun run(type: String, dilate: Boolean = false) = DBPostProcessor.process(
            pred, longArrayOf(1, 1, 40, 80), 0.3, 0.6, 1.5, 1000, dilate, "fast", type, 80, 160,
        )
        // Only the 0.9 region (map x 20..59, y 2..11) passes box thresh 0.6; unclip grows it by
        // 351 * 1.5 / 96 = 5.48 a side, then x2 to 160x80, clipped at y = 0.
        val quad = listOf(OCRPoint(29, 0), OCRPoint(129, 0), OCRPoint(129, 33), OCRPoint(29, 33))
        // On x, 20 - 5.48 = 14.52 doubles to 29 and 59 + 5.48 = 64.48 to 129; on y, 11 + 5.48
        // doubles to 33, while the top goes below 0 and is clipped.
        assertEquals(listOf(OCRBox(quad)), run("quad"))
        // A 2x2 dilation grows the region one pixel right and down: 40x10, grown by 6 a side.
        val dilated = listOf(OCRPoint(28, 0), OCRPoint(132, 0), OCRPoint(132, 36), OCRPoint(28, 36))
        // 400 * 1.5 / 100 = 6: x 14 and 66 double to 28 and 132, and y 18 doubles to 36.
        assertEquals(listOf(OCRBox(dilated)), run("quad", true))
        val poly = run("poly").single().points
        assertTrue(poly.size > 4)
        val extent = listOf(poly.minOf { it.x }, poly.minOf { it.y }, poly.maxOf { it.x }, poly.maxOf { it.y })
        // The poly path grows the same rectangle by the same distance, so it keeps the quad's
        // extent, but its round joins add points.
        assertEquals(listOf(29, 0, 129, 33), extent)
    }

    @Test
    fun tallCropIsTurnedUpright() {
        val src = Mat(100, 100, CvType.CV_8UC3, Scalar(255.0, 255.0, 255.0))
        Imgproc.rectangle(src, Point(10.0, 10.0), Point(30.0, 20.0), Scalar(0.0, 0.0, 0.0), -1)
        val box = OCRBox(listOf(OCRPoint(10, 10), OCRPoint(30, 10), OCRPoint(30, 70), OCRPoint(10, 70)))
        val crop = QuadTextCrop.crop(src, box)
        // 20x60 becomes 60x20 turned counterclockwise: the dark top of the box is now on the left.
        assertEquals(60 to 20, crop.cols() to crop.rows())
        // Channel 0 of the left 10 columns, the box's dark top, is near 0; the right 10 columns
        // are near white.
        assertEquals(0.0, Core.mean(crop.colRange(0, 10)).`val`[0], 1.0)
        assertEquals(255.0, Core.mean(crop.colRange(50, 60)).`val`[0], 1.0)
    }

    @Test
    fun detPreprocessorOrdersAndNormalisesChannels() {
        val blue = Bitmap.createBitmap(32, 32, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.BLUE) }
        // (v / 255 - mean[c]) / std[c] on channel c, in B, G, R or R, G, B order.
        val expectations = mapOf("BGR" to listOf(2.2489, -2.0357, -1.8044), "RGB" to listOf(-2.1179, -2.0357, 2.64))
        for ((mode, expected) in expectations) {
            // A limit of 32 on the short side of a 32x32 bitmap needs no scaling, so index c *
            // 1024 is the first pixel of channel c.
            val r = DetPreprocessor.preprocess(blue, 32, "min", 4000, mode)
            assertEquals(listOf(1L, 3, 32, 32), r.shape.toList())
            // The expected values fit mean 0.485, 0.456, 0.406 and std 0.229, 0.224, 0.225 by
            // channel index, e.g. blue 255 in channel 0 gives (1 - 0.485) / 0.229 = 2.2489.
            expected.forEachIndexed { c, v -> assertEquals(v, r.tensorData[c * 1024].toDouble(), 1e-3) }
        }
    }

    @Test
    fun utilities() {
        assertTrue(OpenCVUtils.init(RuntimeEnvironment.getApplication()))
        // A line of only spaces counts all of them.
        assertEquals(3, YamlUtils.leadingSpaces("   "))
        assertEquals(2, YamlUtils.leadingSpaces("  a: 1"))
    }
}
