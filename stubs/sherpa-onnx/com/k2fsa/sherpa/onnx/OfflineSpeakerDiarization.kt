// Stand-in for sherpa-onnx's offline speaker diarization (package com.k2fsa.sherpa.onnx): no models,
// no clustering. It returns the voiced stretches found by frame energy (gaps under minDurationOff
// bridged, stretches under minDurationOn dropped) as segments of one speaker, 0.
// Remove stubs/sherpa-onnx when the real jar is added.
package com.k2fsa.sherpa.onnx

class OfflineSpeakerDiarizationSegment(val start: Float, val end: Float, val speaker: Int)

class OfflineSpeakerDiarization(val config: OfflineSpeakerDiarizationConfig) {
    /**
     * Assumes 16 kHz, and never reads numClusters or threshold.
     */
    fun process(samples: FloatArray): Array<OfflineSpeakerDiarizationSegment> =
        VoicedStretches.find(samples, 16_000, config.minDurationOff, config.minDurationOn)
            .map { (start, end) -> OfflineSpeakerDiarizationSegment(start, end, 0) }.toTypedArray()

    fun release() {}
}
