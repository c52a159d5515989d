package dordarex.desktop.platform

import dordarex.protocol.SilenceDetector

/**
 * Splits a sample range into chunks of at most [split]'s `maxSeconds`, breaking at the middle
 * of long enough detected silences. The splitting is pure so chunk boundaries can be
 * tested without audio files.
 */
object AudioChunker {
  data class Chunk(val startSample: Int, val endSample: Int) {
    val size: Int get() = endSample - startSample
  }

  fun split(
    totalSamples: Int,
    sampleRate: Int,
    silences: List<SilenceDetector.Region>,
    maxSeconds: Double = 30.0,
    minSilenceSeconds: Double = 0.25,
    minChunkSeconds: Double = 8.0,
  ): List<Chunk> {
    if (totalSamples <= 0) return emptyList()
    // Limits become sample counts; for example, 30 s at 16000 Hz gives 480000 samples.
    val max = (maxSeconds * sampleRate).toInt()
    val minChunk = (minChunkSeconds * sampleRate).toInt()
    val candidates = silences
      .filter { it.end - it.start >= minSilenceSeconds }
      .map { (((it.start + it.end) / 2.0) * sampleRate).toInt() }
      .filter { it in 1 until totalSamples }
      .sorted()

    val chunks = ArrayList<Chunk>()
    var start = 0
    while (totalSamples - start > max) {
      val limit = start + max
      // Cut at the latest silence that leaves at least minChunk samples in this chunk;
      // without one, cut hard at the limit.
      val cut = candidates
        .filter { it >= start + minChunk && it <= limit }
        .lastOrNull() ?: limit
      chunks += Chunk(start, cut)
      start = cut
    }
    // The remainder is at most max samples, and chunks run back to back from 0 to totalSamples.
    chunks += Chunk(start, totalSamples)
    return chunks
  }
}
