/*
 * Checks that SilenceDetector.silentRegions finds exactly the 200–215 s silence in four minutes at
 * 22050 Hz, within 0.02 s at both ends, although a 10 ms frame there is 220.5 samples.
 */
package dordarex.protocol

import kotlin.test.Test
import kotlin.test.assertEquals

class SilenceDetectorTest {
    @Test
    fun `silences keep their times at a rate whose frames are not whole samples`() {
        // Four minutes of tone at 22050 Hz (220.5 samples a 10 ms frame), silent from 200 s to 215 s.
        val rate = 22050
        val samples = FloatArray(rate * 240) { i -> if (i in rate * 200 until rate * 215) 0f else 0.5f * kotlin.math.sin(i % 63 * 0.1f) }
        val region = SilenceDetector.silentRegions(samples, rate).single()
        assertEquals(200.0, region.start, 0.02)
        assertEquals(215.0, region.end, 0.02)
    }
}
