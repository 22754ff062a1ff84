package com.brirerex.ocr.util

import android.graphics.Bitmap
import org.opencv.core.CvType
import org.opencv.core.Mat

object BitmapUtils {

    /**
     * @return a new CV_8UC3 Mat holding the bitmap's pixels in B, G, R byte order; alpha is dropped.
     */
    fun bitmapToBGRMat(bitmap: Bitmap): Mat {
        val w = bitmap.width
        val h = bitmap.height
        val pixels = IntArray(w * h)
        // Stride w: rows are packed with no padding.
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h)
        // Each pixel is an ARGB int: blue is the lowest byte, then green, then red.
        val bytes = ByteArray(w * h * 3)
        for (i in pixels.indices) {
            val p = pixels[i]
            // toByte() keeps the low 8 bits, so each shift picks one channel; e.g. 0xFF336699
            // gives B 0x99, G 0x66, R 0x33.
            bytes[i * 3] = p.toByte()
            bytes[i * 3 + 1] = (p shr 8).toByte()
            bytes[i * 3 + 2] = (p shr 16).toByte()
        }
        val mat = Mat(h, w, CvType.CV_8UC3)
        mat.put(0, 0, bytes)
        return mat
    }
}
