package dordarex.desktop.platform

/**
 * Shot-cut detection on HSV histogram distances: a 16x4x4 joint histogram,
 * chi-square distances, a cut threshold, a minimum shot length and a cap on
 * the shot count.
 */
object ShotBoundaries {
    /** Detection settings. */
    data class Settings(
        val samplesPerSecond: Double = 2.0,
        val decodeWidth: Int = 160,
        val cutThreshold: Double = 0.35,
        val minimumShotSeconds: Double = 1.0,
        val maximumShots: Int = 40,
    )

    data class Range(
        val start: Double,
        val end: Double,
    )

    /** 16 hue x 4 saturation x 4 value bins, normalized to the pixel count. */
    fun histogram(pixels: ByteArray, offset: Int, length: Int): FloatArray {
        /**
         * One bin per hue/saturation/value combination: 16 * 4 * 4 = 256.
         */
        val bins = FloatArray(256)
        /**
         * Whole RGB triples only; trailing bytes are ignored, and fewer than three bytes gives an
         * all-zero histogram.
         */
        val count = length / 3
        if (count <= 0) return bins
        var p = offset
        for (i in 0 until count) {
            val r = (pixels[p].toInt() and 0xff) / 255f
            val g = (pixels[p + 1].toInt() and 0xff) / 255f
            val b = (pixels[p + 2].toInt() and 0xff) / 255f
            p += 3
            val mx = maxOf(r, maxOf(g, b))
            val mn = minOf(r, minOf(g, b))
            val v = mx
            val s = if (mx > 0f) (mx - mn) / mx else 0f
            var h = 0f
            val delta = mx - mn
            if (delta > 0f) {
                // On ties the red branch wins, then green.
                h = when (mx) {
                    r -> (g - b) / delta
                    g -> 2f + (b - r) / delta
                    else -> 4f + (r - g) / delta
                }
                h /= 6f
                if (h < 0f) h += 1f
            }
            // Each min keeps the top edge (h, s or v at 1.0) in the last bin. Pure red (h 0, s 1,
            // v 1) gives 0*16 + 3*4 + 3 = 15.
            val bi = minOf((h * 16).toInt(), 15) * 16 +
                minOf((s * 4).toInt(), 3) * 4 + minOf((v * 4).toInt(), 3)
            bins[bi]++
        }
        /**
         * Bins now sum to 1, which bounds the chi-square distance.
         */
        for (i in bins.indices) bins[i] /= count
        return bins
    }

    /** Halved chi-square distance between two histograms, capped at 1.0. */
    fun chiSquare(a: FloatArray, b: FloatArray): Double {
        var sum = 0.0
        for (i in a.indices) {
            // Bins empty in both histograms are skipped so they never divide 0 by 0.
            if (a[i] + b[i] > 0f) sum += ((a[i] - b[i]) * (a[i] - b[i])) / (a[i] + b[i])
        }
        // Two disjoint histograms give a sum of 2, so halving maps the range to 0..1; the cap
        // absorbs float rounding.
        return minOf(sum / 2, 1.0)
    }

    /**
     * Yields the shot ranges. `distances` are sampled at `sampleInterval`,
     * `duration` is the video length in seconds.
     */
    fun boundaries(
        distances: List<Double>,
        sampleInterval: Double,
        duration: Double,
        settings: Settings = Settings(),
    ): List<Range> {
        // Candidate cuts with minimum-shot and end-margin spacing.
        val cuts = ArrayList<Double>()
        var previous = 0.0
        for ((i, distance) in distances.withIndex()) {
            if (distance < settings.cutThreshold) continue
            // Distance i compares samples i and i+1, so the cut falls at the later sample. With a
            // 0.5 s interval, i = 3 cuts at 2.0 s.
            val time = (i + 1) * sampleInterval
            if (time - previous < settings.minimumShotSeconds) continue
            // A cut this close to the end would leave a final shot shorter than the minimum.
            if (duration - time < settings.minimumShotSeconds) continue
            cuts.add(time)
            previous = time
        }

        val starts = ArrayList<Double>()
        val ends = ArrayList<Double>()
        var start = 0.0
        for (cut in cuts) {
            starts.add(start)
            ends.add(cut)
            start = cut
        }
        // The tail range is always added, so the result has at least one range and the ranges tile
        // 0..duration.
        starts.add(start)
        ends.add(duration)

        // Cap the shot count: absorb the shortest shot into its shorter
        // neighbour until the bound holds.
        while (starts.size > settings.maximumShots) {
            val shortest = starts.indices.minByOrNull { ends[it] - starts[it] } ?: break
            // The first shot can only merge forward and the last only backward; on equal
            // neighbours the previous one wins.
            val mergeIntoPrevious = when {
                shortest == 0 -> false
                shortest == starts.size - 1 -> true
                else -> ends[shortest - 1] - starts[shortest - 1] <=
                    ends[shortest + 1] - starts[shortest + 1]
            }
            if (mergeIntoPrevious) ends[shortest - 1] = ends[shortest]
            else starts[shortest + 1] = starts[shortest]
            starts.removeAt(shortest)
            ends.removeAt(shortest)
        }
        return starts.indices.map { Range(starts[it], ends[it]) }
    }
}
