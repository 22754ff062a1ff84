/*
 * Rounds a double to the nearest Int, sending values whose fraction is exactly 0.5 to the even
 * neighbour.
 */
package com.brirerex.ocr.util

/**
 * 数学计算工具函数。
 */
object MathUtils {

    /**
     * 四舍六入、中点取偶：值的小数部分严格等于 0.5 时取最近的偶数，
     * 即 0.5→0、1.5→2、2.5→2、4.5→4、5.5→6。
     */
    fun roundHalfToEven(value: Double): Int {
        val floor = Math.floor(value)
        // Math.floor keeps frac in [0, 1) even for negatives: -2.5 has floor -3 and frac 0.5.
        val frac = value - floor
        if (frac < 0.5) return floor.toInt()
        if (frac > 0.5) return floor.toInt() + 1
        // -3 % 2 is -1 in Kotlin, so -2.5 takes the odd branch and returns -3 + 1 = -2, which is
        // even.
        return if (floor.toInt() % 2 == 0) floor.toInt() else floor.toInt() + 1
    }
}
