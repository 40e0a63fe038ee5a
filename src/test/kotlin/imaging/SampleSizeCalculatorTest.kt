/*
 * Checks that sampleSize maps a ratio to a power of two. With the flag false it rounds down (3 to
 * 2, 7 to 4), with it true it rounds up (3 to 4), and exact powers (1, 4) stay as they are.
 */
package imaging

import org.junit.Assert.assertEquals
import org.junit.Test

class SampleSizeCalculatorTest {
    @Test
    fun ratioGoesToAPowerOfTwoDownOrUp() {
        assertEquals(1, SampleSizeCalculator.sampleSize(1, false))
        assertEquals(2, SampleSizeCalculator.sampleSize(3, false))
        assertEquals(4, SampleSizeCalculator.sampleSize(3, true))
        assertEquals(4, SampleSizeCalculator.sampleSize(4, true))
        assertEquals(4, SampleSizeCalculator.sampleSize(7, false))
    }
}
