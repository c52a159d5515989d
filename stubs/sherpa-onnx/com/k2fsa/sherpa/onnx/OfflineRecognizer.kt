// Stand-in for sherpa-onnx's offline recognizer (package com.k2fsa.sherpa.onnx): no native library,
// no model, no words recognised. It finds voiced stretches by frame energy in the samples it is given
// and turns each into placeholder tokens ("声", about one per 0.2 s) carrying the stretch's real
// timestamps, followed by a "<sil>" marker at the stretch end, so the caller's word, pause and
// sentence logic runs on real timing. Remove stubs/sherpa-onnx when the real jar is added.
package com.k2fsa.sherpa.onnx

import kotlin.math.roundToInt
import kotlin.math.sqrt

object LibraryUtils {
    /** Nothing native to load in the stand-in. */
    @JvmStatic fun load() {}
}

class OfflineRecognizerResult(val tokens: Array<String>, val timestamps: FloatArray)

class OfflineStream {
    internal var samples = FloatArray(0)
    internal var sampleRate = 16_000
    internal var result = OfflineRecognizerResult(emptyArray(), FloatArray(0))

    fun acceptWaveform(samples: FloatArray, sampleRate: Int) {
        this.samples += samples
        this.sampleRate = sampleRate
    }

    /**
     * This only clears the buffered samples; in the real library, release frees the stream's
     * native object.
     */
    fun release() {
        samples = FloatArray(0)
    }
}

class OfflineRecognizer(val config: OfflineRecognizerConfig) {
    fun createStream() = OfflineStream()

    fun decode(stream: OfflineStream) {
        val tokens = mutableListOf<String>()
        val times = mutableListOf<Float>()
        // This takes the stream's own sample rate and never resamples to
        // config.featureConfig.sampleRate.
        for ((start, end) in VoicedStretches.find(stream.samples, stream.sampleRate, minGap = 0.08f, minLength = 0.05f)) {
            val count = maxOf(1, ((end - start) / 0.2f).roundToInt())
            for (k in 0 until count) {
                tokens += "声"; times += start + k * (end - start) / count
            }
            tokens += "<sil>"; times += end
        }
        stream.result = OfflineRecognizerResult(tokens.toTypedArray(), times.toFloatArray())
    }

    fun getResult(stream: OfflineStream): OfflineRecognizerResult = stream.result
}

/** Energy-based voice activity shared by the recognizer and diarization stand-ins. */
internal object VoicedStretches {
    /** [start, end) seconds of stretches louder than the threshold; gaps under [minGap] are bridged, stretches under [minLength] dropped. */
    fun find(samples: FloatArray, rate: Int, minGap: Float, minLength: Float): List<Pair<Float, Float>> {
        val frame = maxOf(1, rate / 100)
        val rms = FloatArray(samples.size / frame) { f ->
            var sum = 0f
            for (i in f * frame until (f + 1) * frame) sum += samples[i] * samples[i]
            sqrt(sum / frame)
        }
        val peak = rms.maxOrNull() ?: return emptyList()
        if (peak <= 0f) return emptyList()
        val floor = rms.sorted()[rms.size / 10]
        val threshold = maxOf(peak * 0.05f, floor * 4f)
        val seconds = frame.toFloat() / rate
        val runs = mutableListOf<Pair<Float, Float>>()
        var runStart = -1
        for (f in 0..rms.size) {
            val loud = f < rms.size && rms[f] >= threshold
            if (loud && runStart < 0) runStart = f
            if (!loud && runStart >= 0) {
                val start = runStart * seconds
                val end = f * seconds
                val last = runs.lastOrNull()
                if (last != null && start - last.second < minGap) runs[runs.lastIndex] = last.first to end else runs += start to end
                runStart = -1
            }
        }
        return runs.filter { it.second - it.first >= minLength }
    }
}
