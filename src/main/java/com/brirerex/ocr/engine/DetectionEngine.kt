/*
 * Runs text detection on one image in three timed stages: DetPreprocessor turns the image into a
 * tensor, ORTSessionManager runs the detection model on it, and DBPostProcessor turns the raw
 * output map into boxes, given the original image height and width. The Bitmap and OpenCV Mat
 * entry points each wrap their preprocessing call in a lambda and share one private pipeline, so
 * timing and postprocessing are identical for both. All resize limits and thresholds come from the
 * config the engine holds.
 */
package com.brirerex.ocr.engine

import android.graphics.Bitmap

import com.brirerex.ocr.PaddleOCRConfig
import com.brirerex.ocr.model.OCRBox
import com.brirerex.ocr.postprocess.DBPostProcessor
import com.brirerex.ocr.preprocess.DetPreprocessResult
import com.brirerex.ocr.preprocess.DetPreprocessor

import org.opencv.core.Mat

/**
 * 检测引擎 - 封装文本检测的完整流程
 */
class DetectionEngine(
    private val ortManager: ORTSessionManager,
    private val config: PaddleOCRConfig
) {
    
    /**
     * 检测结果
     */
    data class DetectionResult(
        val boxes: List<OCRBox>,
        val preprocessMs: Long,
        val inferenceMs: Long,
        val postprocessMs: Long,
        val timeMs: Long,
        val inputShape: List<Int>
    )
    
    /**
     * 执行文本检测
     */
    fun detect(bitmap: Bitmap): DetectionResult = detect {
        DetPreprocessor.preprocess(
            bitmap,
            config.detLimitSideLen,
            config.detLimitType,
            config.detMaxSideLimit,
            config.detImgMode
        )
    }

    fun detect(src: Mat): DetectionResult = detect {
        DetPreprocessor.preprocess(
            src,
            config.detLimitSideLen,
            config.detLimitType,
            config.detMaxSideLimit,
            config.detImgMode
        )
    }

    /**
     * Preprocessing is passed as a lambda so that it runs inside the first timer; each stage is
     * timed with wall-clock milliseconds.
     */
    private fun detect(preprocessor: () -> DetPreprocessResult): DetectionResult {
        // 预处理
        val preprocessStart = System.currentTimeMillis()
        val preprocessResult = preprocessor()
        val preprocessMs = System.currentTimeMillis() - preprocessStart
        
        // 推理
        val inferenceStart = System.currentTimeMillis()
        // The result is destructured into the output data and its shape, and both go unchanged to
        // postprocessing.
        val (outputData, outputShape) = ortManager.runDetection(
            preprocessResult.tensorData,
            preprocessResult.shape
        )
        val inferenceMs = System.currentTimeMillis() - inferenceStart
        
        // 后处理
        val postprocessStart = System.currentTimeMillis()
        // The original height is passed before the width, matching the processor's parameter
        // order.
        val boxes = DBPostProcessor.process(
            outputData,
            outputShape,
            config.detThresh,
            config.detBoxThresh,
            config.detUnclipRatio,
            config.detMaxCandidates,
            config.detUseDilation,
            config.detScoreMode,
            config.detBoxType,
            preprocessResult.originalH,
            preprocessResult.originalW
        )
        val postprocessMs = System.currentTimeMillis() - postprocessStart
        
        // The total is the sum of the three stages only, for example 12 + 80 + 15 = 107 ms.
        val timeMs = preprocessMs + inferenceMs + postprocessMs
        
        // Batch size 1 and 3 channels are fixed here, and height and width are read from shape
        // indices 2 and 3, so the shape must be NCHW with at least four entries.
        return DetectionResult(
            boxes = boxes,
            preprocessMs = preprocessMs,
            inferenceMs = inferenceMs,
            postprocessMs = postprocessMs,
            timeMs = timeMs,
            inputShape = listOf(1, 3, preprocessResult.shape[2].toInt(), preprocessResult.shape[3].toInt())
        )
    }
}
