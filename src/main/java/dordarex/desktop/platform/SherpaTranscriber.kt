/*
 * Runs offline Chinese speech recognition through a Paraformer model with sherpa-onnx, and turns
 * its output into timed words. ensureModel fetches and unpacks the model when the two model files
 * are missing. The recognizer is built lazily on the first transcribe call, after the native
 * library is loaded, and is then reused. Each transcribe call feeds one 16 kHz buffer through a
 * fresh stream and passes the tokens and timestamps to toWords, which merges pieces and assigns
 * end times.
 */
package dordarex.desktop.platform

import dordarex.desktop.AppDirs
import dordarex.protocol.WordToken
import com.k2fsa.sherpa.onnx.FeatureConfig
import com.k2fsa.sherpa.onnx.LibraryUtils
import com.k2fsa.sherpa.onnx.OfflineModelConfig
import com.k2fsa.sherpa.onnx.OfflineParaformerModelConfig
import com.k2fsa.sherpa.onnx.OfflineRecognizer
import com.k2fsa.sherpa.onnx.OfflineRecognizerConfig
import com.k2fsa.sherpa.onnx.OfflineRecognizerResult
import com.k2fsa.sherpa.onnx.OfflineStream
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** 本地离线 ASR：Paraformer-zh，sherpa's official JVM Kotlin API. */
class SherpaTranscriber(val modelDir: File = defaultModelDir()) {
  /**
   * Checks the disk on every read, so it turns true as soon as extraction puts both files in
   * place.
   */
  val installed: Boolean get() = isInstalled(modelDir)
  private var recognizer: OfflineRecognizer? = null

  suspend fun ensureModel(onProgress: (Double) -> Unit) =
    withContext(Dispatchers.IO) {
      if (installed) return@withContext onProgress(1.0)
      val archive = File(AppDirs.models, "$modelName.tar.bz2")
      // Download progress is scaled into 0 to 0.9; extraction reports nothing, and completion then
      // jumps straight to 1.0.
      ModelDownloader.download(modelURL, archive, "语音模型") { onProgress(it * 0.9) }
      ModelDownloader.extractTarBz2(archive, AppDirs.models)
      archive.delete()
      // Throws if unpacking did not produce both files inside modelDir.
      check(installed) { "语音模型解包后不完整：$modelDir" }
      onProgress(1.0)
    }

  /**
   * Does not lock by itself; the caller must hold the instance lock, as transcribe does.
   */
  private fun recognizer(): OfflineRecognizer {
    recognizer?.let { return it }
    loadNative()
    // Thread count is half the cores with a floor of 2; for example, 8 cores give 4 and 2 cores
    // give 2.
    val config = OfflineRecognizerConfig.builder()
      .setFeatureConfig(FeatureConfig.builder().setSampleRate(sampleRate).setFeatureDim(80).build())
      .setOfflineModelConfig(
        OfflineModelConfig.builder()
          .setParaformer(OfflineParaformerModelConfig.builder().setModel(File(modelDir, "model.int8.onnx").path).build())
          .setTokens(File(modelDir, "tokens.txt").path)
          .setNumThreads(maxOf(2, Runtime.getRuntime().availableProcessors() / 2))
          .setDebug(false).setProvider("cpu").setModelType("paraformer").build(),
      )
      .setDecodingMethod("greedy_search").build()
    return OfflineRecognizer(config).also { recognizer = it }
  }

  /** mono f32 @ 16k → word-level [WordToken] (seconds). */
  fun transcribe(samples: FloatArray, rate: Int, duration: Double): List<WordToken> {
    require(rate == sampleRate) { "Paraformer 需要 16kHz 音频，收到 $rate" }
    // The lock only guards lazy creation; decoding runs outside it, and each call uses its own
    // stream.
    val recognizer = synchronized(this) {
      recognizer()
    }
    val stream = recognizer.createStream()
    try {
      stream.acceptWaveform(samples, rate)
      recognizer.decode(stream)
      val result = recognizer.getResult(stream)
      return toWords(result.tokens, result.timestamps, duration)
    } finally {
      // Sits in finally so the native stream is released even if decoding throws.
      stream.release()
    }
  }

  companion object {
    const val modelName = "sherpa-onnx-paraformer-zh-2023-09-14"
    const val modelURL =
      "https://github.com/k2-fsa/sherpa-onnx/releases/download/asr-models/$modelName.tar.bz2"
    const val sampleRate = 16_000
    /** Upper bound on a word's span when the next token's start is used as its end. */
    const val maxWordSeconds = 1.0
    @Volatile
    private var nativeLoaded = false

    fun defaultModelDir() =
      ModelPaths.locate(modelName, SherpaTranscriber::isInstalled)

    fun isInstalled(dir: File) =
      File(dir, "model.int8.onnx").isFile && File(dir, "tokens.txt").isFile

    /**
     * Double-checked locking on a volatile flag keeps the native load to one call while leaving
     * later checks lock-free.
     */
    fun loadNative() {
      if (nativeLoaded) return
      synchronized(this) {
        if (!nativeLoaded) {
          LibraryUtils.load()
          nativeLoaded = true
        }
      }
    }

    internal fun toWords(
      tokens: Array<String>, timestamps: FloatArray, duration: Double,
    ): List<WordToken> {
      val words = mutableListOf<WordToken>()
      // Tokens are BPE pieces: fragments ending in "@@" continue into the
      // next token and are merged into one word.
      var pending = ""
      var pendingStart = -1.0
      // Reading stops at the shorter array, so a length mismatch never indexes out of bounds.
      val n = minOf(tokens.size, timestamps.size)
      for (i in 0 until n) {
        val part = tokens[i].removePrefix("▁").trim()
        // Blank pieces and markers wrapped in angle brackets are dropped without producing a word.
        if (part.isEmpty() || (part.startsWith("<") && part.endsWith(">"))) continue
        // A merged word takes the timestamp of its first piece.
        val start = if (pendingStart >= 0) pendingStart else timestamps[i].toDouble()
        if (part.endsWith("@@")) {
          pending += part.removeSuffix("@@")
          pendingStart = start
          continue
        }
        val word = pending + part
        pending = ""
        pendingStart = -1.0
        // End = next token start (capped at maxWordSeconds), else start + 0.25
        // capped at the duration; the end always stays at least 0.02s past start.
        val fallback = if (i + 1 < n) {
          minOf(timestamps[i + 1].toDouble(), start + maxWordSeconds)
        } else {
          minOf(start + 0.25, duration)
        }
        // For example, with "ab@@" at 0.5, "c" at 0.7, "d" at 2.4 and a duration of 3.0, the word
        // "abc" spans 0.5 to min(2.4, 1.5) = 1.5, and "d" spans 2.4 to min(2.65, 3.0) = 2.65.
        val end = maxOf(start + 0.02, minOf(fallback, maxOf(duration, start + 0.02)))
        words.add(WordToken(words.size, word, start, end))
      }
      // A trailing piece that never got its continuation still becomes a word, lasting 0.25s but
      // capped at the duration and never less than 0.02s.
      if (pending.isNotEmpty()) {
        val start = pendingStart
        words.add(WordToken(words.size, pending, start, minOf(maxOf(duration, start + 0.02), start + 0.25)))
      }
      return words
    }
  }
}
