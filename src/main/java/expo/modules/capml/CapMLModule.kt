package expo.modules.capml

/**
 * Cap on the decoded bitmap's long edge, in pixels; bounds worst-case decode memory.
 */
private const val MAX_DECODE_LONG_EDGE = 3072
