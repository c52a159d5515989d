/*
 * Runs offline speaker diarization on 16 kHz audio with sherpa-onnx, using a segmentation model
 * directory and a speaker-embedding model file, and downloads either one when it is absent. Call
 * ensureModels first; it works on the IO dispatcher and reports one combined progress value.
 * diarize builds a fresh native engine on every call on the Default dispatcher, turns its segments
 * into SpeakerTurn values, normalizes them through SpeakerTagger and releases the engine.
 * installed gates diarize, so missing models give an empty result, not an error.
 */
package dordarex.desktop.platform

import dordarex.protocol.SpeakerTagger
import dordarex.protocol.SpeakerTurn

import com.k2fsa.sherpa.onnx.FastClusteringConfig
import com.k2fsa.sherpa.onnx.OfflineSpeakerDiarization
import com.k2fsa.sherpa.onnx.OfflineSpeakerDiarizationConfig
import com.k2fsa.sherpa.onnx.OfflineSpeakerSegmentationModelConfig
import com.k2fsa.sherpa.onnx.OfflineSpeakerSegmentationPyannoteModelConfig
import com.k2fsa.sherpa.onnx.SpeakerEmbeddingExtractorConfig

import java.io.File

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 说话人分离：sherpa-onnx 的 pyannote 分段模型 + 3D-Speaker 声纹嵌入 + 聚类。
 *
 * 模型按需下载。
 */
class SpeakerDiarizer(
    val segmentationDir: File = defaultSegmentationDir(),
    val embeddingFile: File = defaultEmbeddingFile(),
    val threshold: Float = clusteringThreshold,
) {
    companion object {
        const val segmentationName = "sherpa-onnx-pyannote-segmentation-3-0"
        const val embeddingName = "3dspeaker_speech_eres2net_base_sv_zh-cn_3dspeaker_16k.onnx"
        const val segmentationURL =
            "https://github.com/k2-fsa/sherpa-onnx/releases/download/speaker-segmentation-models/$segmentationName.tar.bz2"
        const val embeddingURL =
            "https://github.com/k2-fsa/sherpa-onnx/releases/download/speaker-recongition-models/$embeddingName"
        const val sampleRate = 16_000
        /**
         * Clustering gets a cluster count of -1, so this threshold, not a fixed speaker count,
         * decides how many speakers come out.
         */
        const val clusteringThreshold = 1.0f
        const val minimumTurnSeconds = 0.3f
        const val minimumGapSeconds = 0.5f

        /**
         * A directory only counts as found when it holds a model.onnx file.
         */
        fun defaultSegmentationDir(): File =
            ModelPaths.locate(segmentationName) { File(it, "model.onnx").isFile }

        fun defaultEmbeddingFile(): File =
            ModelPaths.locate(embeddingName) { it.isFile }
    }

    /**
     * The segmentation side is checked by the model.onnx inside the directory, not by the
     * directory existing.
     */
    val installed: Boolean get() = File(segmentationDir, "model.onnx").isFile && embeddingFile.isFile

    /** 确保模型就位（缺了就下载）。 */
    suspend fun ensureModels(onProgress: (Double) -> Unit) = withContext(Dispatchers.IO) {
        if (installed) {
            onProgress(1.0)
            return@withContext
        }
        // Progress is split between the models: segmentation covers 0 to 0.15 and embedding 0.15
        // to 1.0. Halfway through the embedding download, for example, this reports 0.15 + 0.5 ×
        // 0.85 = 0.575.
        if (!File(segmentationDir, "model.onnx").isFile) {
            val archive = ModelPaths.downloadTarget("$segmentationName.tar.bz2")
            ModelDownloader.download(segmentationURL, archive, "说话人分段模型") {
                onProgress(it * 0.15)
            }
            // The archive is unpacked beside itself and then deleted, so only the extracted
            // directory stays on disk.
            ModelDownloader.extractTarBz2(archive, archive.parentFile)
            archive.delete()
        }
        if (!embeddingFile.isFile) {
            val target = ModelPaths.downloadTarget(embeddingName)
            ModelDownloader.download(embeddingURL, target, "声纹模型") {
                onProgress(0.15 + it * 0.85)
            }
        }
        onProgress(1.0)
    }

    /** 对 16kHz 采样做说话人分离，返回归一化后的 [SpeakerTurn] 列表。 */
    suspend fun diarize(samples: FloatArray, rate: Int): List<SpeakerTurn> = withContext(Dispatchers.Default) {
        // No resampling is done here; any other rate throws IllegalArgumentException.
        require(rate == sampleRate) { "说话人分离需要 16kHz 音频，收到 $rate" }
        if (!installed) return@withContext emptyList()
        // The native library must be loaded before any sherpa-onnx object is built.
        SherpaTranscriber.loadNative()

        // Each model gets half the cores but at least two threads: 8 cores give 4, and 2 cores
        // give 1, which is raised to 2. Turns shorter than 0.3 s and gaps shorter than 0.5 s are
        // handled by the engine's duration settings.
        val config = OfflineSpeakerDiarizationConfig.builder()
            .setSegmentation(
                OfflineSpeakerSegmentationModelConfig.builder()
                    .setPyannote(
                        OfflineSpeakerSegmentationPyannoteModelConfig.builder()
                            .setModel(File(segmentationDir, "model.onnx").path).build()
                    )
                    .setNumThreads(maxOf(2, Runtime.getRuntime().availableProcessors() / 2))
                    .setDebug(false)
                    .setProvider("cpu")
                    .build()
            )
            .setEmbedding(
                SpeakerEmbeddingExtractorConfig.builder()
                    .setModel(embeddingFile.path)
                    .setNumThreads(maxOf(2, Runtime.getRuntime().availableProcessors() / 2))
                    .setDebug(false)
                    .setProvider("cpu")
                    .build()
            )
            .setClustering(FastClusteringConfig.builder().setNumClusters(-1).setThreshold(threshold).build())
            .setMinDurationOn(minimumTurnSeconds)
            .setMinDurationOff(minimumGapSeconds)
            .build()

        val diarization = OfflineSpeakerDiarization(config)
        // The finally block frees the native engine even when processing throws.
        try {
            val segments = diarization.process(samples)
            // The engine reports seconds as Float, which are widened to Double for SpeakerTurn.
            val turns = segments.map { SpeakerTurn(it.speaker, it.start.toDouble(), it.end.toDouble()) }
            SpeakerTagger.normalize(turns)
        } finally {
            diarization.release()
        }
    }
}
