package com.brirerex.ocr.util

/**
 * 缩进感知的 YAML 解析辅助工具。
 */
object YamlUtils {
    /** 返回某行行首的空格数。纯空格/空串 → 原长度。 */
    fun leadingSpaces(line: String): Int {
        val idx = line.indexOfFirst { it != ' ' }
        // A line of only spaces counts its full length, e.g. "   " gives 3.
        return if (idx < 0) line.length else idx
    }
}
