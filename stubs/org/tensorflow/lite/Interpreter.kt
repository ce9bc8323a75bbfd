/*
 * Stand-in for TensorFlow Lite's Interpreter, which has no JVM runtime here. It lies on the test
 * class path ahead of the real one and ignores the model: for an input tensor [1, n, n, 3] of
 * floats 0-1 it fills the YOLO26 output [1, 300, 6] with one row per bright blob: x1, y1, x2, y2
 * (0-1), the share of the box the blob fills as its score, and class 0.
 */
package org.tensorflow.lite

import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.sqrt
import stubs.brightBlobs

class Interpreter(model: ByteBuffer) {
    fun run(input: Any, output: Any) {
        val px = (input as ByteBuffer).duplicate().order(ByteOrder.nativeOrder()).asFloatBuffer()
        val n = sqrt(px.remaining() / 3.0).toInt()
        val blobs = brightBlobs(n, n) { x, y -> ((y * n + x) * 3).let { px[it] + px[it + 1] + px[it + 2] } > 2.4f }
        @Suppress("UNCHECKED_CAST")
        val rows = (output as Array<Array<FloatArray>>)[0]
        blobs.take(rows.size).forEachIndexed { k, b ->
            val w = b[2] - b[0] + 1f; val h = b[3] - b[1] + 1f
            rows[k] = floatArrayOf(b[0] / n.toFloat(), b[1] / n.toFloat(), (b[2] + 1) / n.toFloat(), (b[3] + 1) / n.toFloat(), b[4] / (w * h), 0f)
        }
    }
}
