// Stand-in for the sherpa-onnx Java/Kotlin API (package com.k2fsa.sherpa.onnx), which no registry here
// serves: the configuration classes and builders DordaRex calls, nothing more. They only hold values.
// Remove the stubs/sherpa-onnx folder from the build when the real sherpa-onnx jar is added.
package com.k2fsa.sherpa.onnx

class FeatureConfig(val sampleRate: Int, val featureDim: Int) {
    class Builder {
        private var sampleRate = 16_000
        private var featureDim = 80
        fun setSampleRate(value: Int) = apply { sampleRate = value }
        fun setFeatureDim(value: Int) = apply { featureDim = value }
        fun build() = FeatureConfig(sampleRate, featureDim)
    }
    companion object { @JvmStatic fun builder() = Builder() }
}

class OfflineParaformerModelConfig(val model: String) {
    class Builder {
        private var model = ""
        fun setModel(value: String) = apply { model = value }
        fun build() = OfflineParaformerModelConfig(model)
    }
    companion object { @JvmStatic fun builder() = Builder() }
}

/**
 * Unlike the sherpa-onnx class, which also carries other model families such as transducer and
 * Whisper, this stub holds only a Paraformer model besides its shared settings, so any other model
 * type set elsewhere has no field here to go into.
 */
class OfflineModelConfig(
    val paraformer: OfflineParaformerModelConfig?, val tokens: String, val numThreads: Int,
    val debug: Boolean, val provider: String, val modelType: String,
) {
    class Builder {
        private var paraformer: OfflineParaformerModelConfig? = null
        private var tokens = ""
        private var numThreads = 1
        private var debug = false
        private var provider = "cpu"
        private var modelType = ""
        fun setParaformer(value: OfflineParaformerModelConfig) = apply { paraformer = value }
        fun setTokens(value: String) = apply { tokens = value }
        fun setNumThreads(value: Int) = apply { numThreads = value }
        fun setDebug(value: Boolean) = apply { debug = value }
        fun setProvider(value: String) = apply { provider = value }
        fun setModelType(value: String) = apply { modelType = value }
        fun build() = OfflineModelConfig(paraformer, tokens, numThreads, debug, provider, modelType)
    }
    companion object { @JvmStatic fun builder() = Builder() }
}

/**
 * This stub keeps only the feature, model and decoding-method settings. The sherpa-onnx class has
 * further recognizer options, which have no setter here.
 */
class OfflineRecognizerConfig(
    val featureConfig: FeatureConfig, val offlineModelConfig: OfflineModelConfig?, val decodingMethod: String,
) {
    class Builder {
        private var featureConfig = FeatureConfig.builder().build()
        private var offlineModelConfig: OfflineModelConfig? = null
        private var decodingMethod = "greedy_search"
        fun setFeatureConfig(value: FeatureConfig) = apply { featureConfig = value }
        fun setOfflineModelConfig(value: OfflineModelConfig) = apply { offlineModelConfig = value }
        fun setDecodingMethod(value: String) = apply { decodingMethod = value }
        fun build() = OfflineRecognizerConfig(featureConfig, offlineModelConfig, decodingMethod)
    }
    companion object { @JvmStatic fun builder() = Builder() }
}

class OfflineSpeakerSegmentationPyannoteModelConfig(val model: String) {
    class Builder {
        private var model = ""
        fun setModel(value: String) = apply { model = value }
        fun build() = OfflineSpeakerSegmentationPyannoteModelConfig(model)
    }
    companion object { @JvmStatic fun builder() = Builder() }
}

class OfflineSpeakerSegmentationModelConfig(
    val pyannote: OfflineSpeakerSegmentationPyannoteModelConfig?, val numThreads: Int, val debug: Boolean, val provider: String,
) {
    class Builder {
        private var pyannote: OfflineSpeakerSegmentationPyannoteModelConfig? = null
        private var numThreads = 1
        private var debug = false
        private var provider = "cpu"
        fun setPyannote(value: OfflineSpeakerSegmentationPyannoteModelConfig) = apply { pyannote = value }
        fun setNumThreads(value: Int) = apply { numThreads = value }
        fun setDebug(value: Boolean) = apply { debug = value }
        fun setProvider(value: String) = apply { provider = value }
        fun build() = OfflineSpeakerSegmentationModelConfig(pyannote, numThreads, debug, provider)
    }
    companion object { @JvmStatic fun builder() = Builder() }
}

class SpeakerEmbeddingExtractorConfig(val model: String, val numThreads: Int, val debug: Boolean, val provider: String) {
    class Builder {
        private var model = ""
        private var numThreads = 1
        private var debug = false
        private var provider = "cpu"
        fun setModel(value: String) = apply { model = value }
        fun setNumThreads(value: Int) = apply { numThreads = value }
        fun setDebug(value: Boolean) = apply { debug = value }
        fun setProvider(value: String) = apply { provider = value }
        fun build() = SpeakerEmbeddingExtractorConfig(model, numThreads, debug, provider)
    }
    companion object { @JvmStatic fun builder() = Builder() }
}

class FastClusteringConfig(val numClusters: Int, val threshold: Float) {
    class Builder {
        private var numClusters = -1
        private var threshold = 0.5f
        fun setNumClusters(value: Int) = apply { numClusters = value }
        fun setThreshold(value: Float) = apply { threshold = value }
        fun build() = FastClusteringConfig(numClusters, threshold)
    }
    companion object { @JvmStatic fun builder() = Builder() }
}

class OfflineSpeakerDiarizationConfig(
    val segmentation: OfflineSpeakerSegmentationModelConfig?, val embedding: SpeakerEmbeddingExtractorConfig?,
    val clustering: FastClusteringConfig?, val minDurationOn: Float, val minDurationOff: Float,
) {
    class Builder {
        private var segmentation: OfflineSpeakerSegmentationModelConfig? = null
        private var embedding: SpeakerEmbeddingExtractorConfig? = null
        private var clustering: FastClusteringConfig? = null
        private var minDurationOn = 0.3f
        private var minDurationOff = 0.5f
        fun setSegmentation(value: OfflineSpeakerSegmentationModelConfig) = apply { segmentation = value }
        fun setEmbedding(value: SpeakerEmbeddingExtractorConfig) = apply { embedding = value }
        fun setClustering(value: FastClusteringConfig) = apply { clustering = value }
        fun setMinDurationOn(value: Float) = apply { minDurationOn = value }
        fun setMinDurationOff(value: Float) = apply { minDurationOff = value }
        fun build() = OfflineSpeakerDiarizationConfig(segmentation, embedding, clustering, minDurationOn, minDurationOff)
    }
    companion object { @JvmStatic fun builder() = Builder() }
}
