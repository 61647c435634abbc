package ch.jalnoro.screenmirror.capture.frame

object FrameScaler {
    /** Liefert (width, height) so dass die lange Kante <= [maxLongEdge] und gerade. */
    fun targetSize(srcW: Int, srcH: Int, maxLongEdge: Int): Pair<Int, Int> {
        // Non-positive sizes fall back to the minimum of 2x2.
        if (srcW <= 0 || srcH <= 0) return 2 to 2
        val longEdge = maxOf(srcW, srcH)
        if (longEdge <= maxLongEdge) return makeEven(srcW) to makeEven(srcH)
        val ratio = maxLongEdge.toDouble() / longEdge
        // For example, 2560x1440 with a limit of 1280 gives a ratio of 0.5, which yields 1280x720.
        return makeEven((srcW * ratio).toInt()) to makeEven((srcH * ratio).toInt())
    }

    /**
     * Rounds down to an even number, never below 2. For example, 7 becomes 6.
     */
    private fun makeEven(v: Int): Int = maxOf(2, v - (v % 2))
}
