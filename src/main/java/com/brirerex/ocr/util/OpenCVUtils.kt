/*
 * Loads the OpenCV native library once and records success, so later init calls return true
 * without loading it again.
 */
package com.brirerex.ocr.util

import android.content.Context
import android.util.Log

object OpenCVUtils {
    private var initialized = false

    fun init(context: Context): Boolean {
        if (initialized) return true
        initialized = try {
            System.loadLibrary("opencv_java4")
            true
        } catch (e: UnsatisfiedLinkError) {
            Log.e("OpenCVUtils", "Failed to initialize OpenCV: ${e.message}")
            // A failed load leaves initialized false, so the next init call tries to load the
            // library again.
            false
        }
        return initialized
    }
}
