package com.brirerex.ocr.engine

import ai.onnxruntime.OnnxTensor
import ai.onnxruntime.OrtEnvironment
import java.io.Closeable
import java.nio.FloatBuffer

/**
 * Holds the ONNX Runtime session of the detection model.
 */
class ORTSessionManager(detModelPath: String) : Closeable {

    private val env = OrtEnvironment.getEnvironment()
    private val detSession = env.createSession(detModelPath)
    /**
     * Only the model's first input is fed. Its name is looked up once, when the session is
     * created.
     */
    private val detInputName = detSession.inputNames.first()

    /**
     * @return the first output's data and shape, e.g. (1, 1, h, w) for a (1, 3, h, w) input.
     */
    fun runDetection(data: FloatArray, shape: LongArray): Pair<FloatArray, LongArray> {
        // The input tensor and the run result are closed on exit. The output is copied into a
        // FloatArray first, so it outlives them.
        OnnxTensor.createTensor(env, FloatBuffer.wrap(data), shape).use { input ->
            detSession.run(mapOf(detInputName to input)).use { result ->
                val output = result.get(0) as OnnxTensor
                val buffer = output.floatBuffer
                val outData = FloatArray(buffer.remaining())
                buffer.get(outData)
                return outData to output.info.shape
            }
        }
    }

    override fun close() {
        detSession.close()
    }
}
