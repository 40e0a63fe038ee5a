package imaging

object SampleSizeCalculator {
    /**
     * The power of two for BitmapFactory.Options.inSampleSize nearest to [ratio]: the largest not
     * above it, or with [roundUp] the smallest not below it; at least 1.
     */
    fun sampleSize(ratio: Int, roundUp: Boolean): Int {
        var size = 1
        // Doubles while the next power still fits: ratio 5 gives 4, with roundUp 8. Ratios of 1 or
        // less give 1; an exact power such as 4 stays 4 either way.
        while (size * 2 <= ratio) {
            size *= 2
        }
        return if (roundUp && size < ratio) size * 2 else size
    }
}
