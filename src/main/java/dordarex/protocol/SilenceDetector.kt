package dordarex.protocol

import kotlin.math.sqrt

/**
 * Finds silent regions in the audio samples and turns them into pauses
 * attached to the word they follow.
 */
object SilenceDetector {
    data class Settings(
        val frameSeconds: Double = 0.01,
        val minimumDuration: Double = 0.12,
        val floorMultiplier: Float = 3f,
        val peakFraction: Float = 0.02f,
    )

    data class Region(
        val start: Double,
        val end: Double,
    )

    const val leadingSilenceTolerance = 0.1
    const val trailingSoundTolerance = 0.08

    fun detect(
        samples: FloatArray,
        sampleRate: Int,
        words: List<WordToken>,
        duration: Double,
        settings: Settings = Settings(),
    ): List<Pause> =
        pauses(silentRegions(samples, sampleRate, settings), words, duration)

    fun silentRegions(
        samples: FloatArray,
        sampleRate: Int,
        settings: Settings = Settings(),
    ): List<Region> {
        // At least one sample per frame, so the loop always advances; 16000 Hz gives 160-sample
        // frames.
        val frameSize = maxOf(1, (sampleRate * settings.frameSeconds).toInt())
        // The whole-sample frame's real length, so region times do not drift where the nominal
        // frame is not a whole number of samples (22050 Hz gives 220 samples, not 220.5).
        val frameSeconds = frameSize.toDouble() / sampleRate
        val rms = buildList(samples.size / frameSize + 1) {
            var position = 0
            // A trailing partial frame is dropped.
            while (position + frameSize <= samples.size) {
                var sum = 0f
                for (index in position until position + frameSize) {
                    sum += samples[index] * samples[index]
                }
                add(sqrt(sum / frameSize))
                position += frameSize
            }
        }
        val peak = rms.maxOrNull() ?: return emptyList()
        // Silent or empty input has no reference level, so no regions.
        if (peak <= 0) return emptyList()

        // Estimate the noise floor from the quietest 5 percent of frames.
        val quietIndex = (rms.size * 0.05).toInt()
        // For 200 frames this is the 11th quietest; below 20 frames it is the quietest.
        val floor = rms.sorted()[quietIndex]
        // With default settings, whichever is higher: three times the floor or 2 percent of the
        // peak.
        val threshold = maxOf(floor * settings.floorMultiplier, peak * settings.peakFraction)

        val regions = mutableListOf<Region>()
        var firstQuietFrame: Int? = null
        rms.forEachIndexed { index, value ->
            if (value < threshold) {
                if (firstQuietFrame == null) firstQuietFrame = index
            } else {
                firstQuietFrame?.let { appendRegion(settings, regions, it, index, frameSeconds) }
                firstQuietFrame = null
            }
        }
        // A silence lasting to the last whole frame is closed there.
        firstQuietFrame?.let { appendRegion(settings, regions, it, rms.size, frameSeconds) }
        return regions
    }

    fun pauses(regions: List<Region>, words: List<WordToken>, duration: Double): List<Pause> =
        regions.map { region ->
            var afterIndex = words.indexOfLast { it.start <= region.start }
            // A silence that begins shortly after a word's start belongs to the word before it.
            if (afterIndex >= 0 && region.start - words[afterIndex].start <= leadingSilenceTolerance) {
                // May reach -1, which yields a pause before the first word.
                afterIndex--
            }

            // Following words mostly covered by the silence, ending shortly after it,
            // are passed over so the pause attaches to the last of them.
            var next = afterIndex + 1
            while (
                next < words.size &&
                words[next].start < region.end &&
                coverage(words[next], region) >= 0.6 &&
                words[next].end - region.end <= trailingSoundTolerance
            ) {
                afterIndex = next++
            }

            Pause(
                afterWordIndex = if (afterIndex >= 0) words[afterIndex].index else -1,
                start = region.start,
                end = minOf(region.end, duration),
            )
        }

    internal fun coverage(word: WordToken, region: Region): Double {
        val wordDuration = word.end - word.start
        // A zero-length word counts as fully covered, so coverage never stops the pause passing
        // over it.
        if (wordDuration <= 0) return 1.0
        val overlap = maxOf(0.0, minOf(word.end, region.end) - maxOf(word.start, region.start))
        return overlap / wordDuration
    }

    private fun appendRegion(
        settings: Settings,
        regions: MutableList<Region>,
        firstFrame: Int,
        endFrame: Int,
        frameSeconds: Double,
    ) {
        // Frames 10 to 30 give 0.1 to 0.3 seconds, kept as it exceeds the minimum.
        val start = firstFrame * frameSeconds
        val end = endFrame * frameSeconds
        if (end - start >= settings.minimumDuration) regions += Region(start, end)
    }
}
