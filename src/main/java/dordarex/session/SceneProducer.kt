/*
 * Builds the voice tracks and scene clips a storyboard needs, reusing whatever the blob store
 * already holds. produce works in two phases: it first synthesizes narration one scene at a time
 * and records a voice key per scene, then sizes every scene from its voice length and hands those
 * plans, a Mutex and the shared maps to ProduceBlock, reading back its per-index results. visual
 * walks a scene down its tier's fallback chain, keying each attempt with keyFor so that a cached
 * asset for that exact tier and input is returned early. Failures become warnings in the returned
 * Production rather than exceptions; only cancellation escapes.
 */
package dordarex.session

import dordarex.brain.LLMError
import dordarex.brain.clients.ImageClient
import dordarex.brain.clients.SpeechClient
import dordarex.brain.clients.VideoClient
import dordarex.protocol.AssetKey
import dordarex.protocol.Pacing
import dordarex.protocol.SceneAsset
import dordarex.protocol.Storyboard
import dordarex.protocol.StoryboardScene
import dordarex.protocol.VisualTier
import dordarex.protocol.VoiceAsset
import dordarex.protocol.roundHalfAwayFromZero
import java.util.concurrent.CancellationException
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.sync.Mutex

/**
 * Turns a storyboard into timed audio + clips + a production.
 *
 * Parallel across scenes; cached by a content fingerprint, so an already
 * made scene is not remade. The host supplies the clients, the renderer
 * and the store.
 */
public class SceneProducer(
    private val video: VideoClient?,
    private val image: ImageClient?,
    private val speech: SpeechClient?,
    private val renderer: SceneRenderer,
    private val blobs: BlobStore,
    private val download: AssetDownloader,
    private val workDirectory: String,
    private val forcedTier: VisualTier? = null,
) {
    public companion object {
        /** Upper bound on scenes whose visuals are generated at once. */
        public const val maxConcurrentVisuals: Int = 2

        public const val imageSize: String = "1440x2560"
        /**
         * Appended to the prompt sent to the image client in cachedImage, but the image cache key
         * uses the bare prompt, so editing this suffix does not invalidate images already stored.
         */
        public const val imagePromptSuffix: String = "，竖构图，不要文字"
        public const val videoRatio: String = "9:16"
        public const val videoResolution: String = "720p"
        public const val maleSpeaker: String = "zh_male_yuanboxiaoshu_uranus_bigtts"

        /**
         * Only the exact string "male" selects the male speaker; any other value, including an
         * empty or differently cased one, gets the female speaker.
         */
        public fun speaker(voice: String): String = if (voice == "male") {
            maleSpeaker
        } else {
            "zh_female_vv_uranus_bigtts"
        }

        /**
         * With no measured voice, narration length divided by Pacing.charactersPerSecond is used
         * as an estimate. Spoken time plus the tail can only lengthen a scene: a 7 s voice on a 5
         * s scene gives 7 plus the tail, while with no narration the storyboard duration is used
         * unchanged.
         */
        public fun renderSeconds(scene: StoryboardScene, voiceSeconds: Double?): Double {
            val spoken = voiceSeconds ?: if (scene.hasNarration) scene.narration.length / Pacing.charactersPerSecond else 0.0
            return if (spoken > 0) maxOf(scene.durationSeconds.toDouble(), spoken + Pacing.narrationTail) else scene.durationSeconds.toDouble()
        }

        /**
         * Falls through overlayText, then the first 14 characters of narration, then purpose.
         */
        public fun headline(scene: StoryboardScene): String = scene.overlayText
            ?: if (scene.hasNarration) scene.narration.take(14) else scene.purpose

        /**
         * Style comes first, separated by one space; keyFor folds both parts into typography keys
         * so that a palette change forces a new card.
         */
        public fun paletteSeed(scene: StoryboardScene, style: String): String = "$style ${scene.visualPrompt}"

        /**
         * Prefers an LLMError's description, then the message, then toString, cut to 80 characters
         * so each warning stays short.
         */
        internal fun short(error: Throwable): String {
            val text = if (error is LLMError) error.description else error.message ?: error.toString()
            return text.take(80)
        }

        /**
         * These strings are part of every scene key, so renaming one makes every cached scene of
         * that tier miss.
         */
        internal val VisualTier.wire: String
            get() = when (this) {
                VisualTier.VIDEO -> "video"
                VisualTier.IMAGE -> "image"
                VisualTier.TYPOGRAPHY -> "typography"
            }

        /** A forced floor only ever raises the tier. */
        internal fun effective(preferred: VisualTier, forced: VisualTier?): VisualTier {
            // Higher rank means a cheaper tier: preferred VIDEO with forced IMAGE gives IMAGE,
            // while preferred TYPOGRAPHY with forced IMAGE stays TYPOGRAPHY.
            if (forced == null) return preferred
            return if (rank(forced) > rank(preferred)) forced else preferred
        }

        private fun rank(tier: VisualTier): Int = when (tier) {
            VisualTier.VIDEO -> 0
            VisualTier.IMAGE -> 1
            VisualTier.TYPOGRAPHY -> 2
        }

        /**
         * Formats by hand from rounded cents, so the result is independent of the default locale
         * and cache keys stay stable. Example: 7.25 gives 725 cents and "7.25", -1.5 gives
         * "-1.50", and -0.004 rounds to 0 cents and prints "0.00" with no sign.
         */
        internal fun twoDecimals(value: Double): String {
            val cents = roundHalfAwayFromZero(value * 100).toLong()
            val sign = if (cents < 0) "-" else ""
            val magnitude = kotlin.math.abs(cents)
            return "$sign${magnitude / 100}.${(magnitude % 100).toString().padStart(2, '0')}"
        }
    }

    /**
     * Absolute folder for raw clips and images; asset file names are stored relative to
     * workDirectory with a "creation/" prefix instead.
     */
    private val directory: String get() = "$workDirectory/creation"

    /**
     * Produce everything the storyboard implies. The cached maps are
     * earlier assets; only what is missing gets built, the visuals in
     * parallel.
     */
    public suspend fun produce(
        storyboard: Storyboard,
        preferredTier: VisualTier,
        cachedVoices: Map<String, VoiceAsset>,
        cachedScenes: Map<String, SceneAsset>,
        progress: (ProductionProgress) -> Unit = {},
        onAsset: (ProducedAsset) -> Unit = {},
    ): Production {
        val tier = effectiveTier(preferredTier)
        // Mutable copies, so the caller's maps are never changed; new assets are merged in and
        // returned in the Production.
        val voices = cachedVoices.toMutableMap()
        val scenes = cachedScenes.toMutableMap()
        val warnings = mutableListOf<String>()

        // Voices first, one after another: every visual needs its voice
        // length before it can be sized.
        val voiceKeys = arrayOfNulls<String>(storyboard.scenes.size)
        // Keeps the failure warning to one, although synthesis is still tried for every later
        // scene.
        var voiceFailed = false
        for ((index, scene) in storyboard.scenes.withIndex()) {
            if (!scene.hasNarration) continue
            // Checked per scene so that cancellation stops the loop between synthesis calls.
            currentCoroutineContext().ensureActive()
            // With no speech client the voice key stays null and renderSeconds falls back to the
            // character-count estimate.
            val client = speech ?: continue
            // The key depends only on voice and narration, so two scenes with the same line share
            // one file.
            val key = VoiceAsset.key(storyboard.voice, scene.narration)
            voices[key]?.let {
                // A cached asset counts only while its file is still in the store; otherwise the
                // store is probed and the line may be synthesized again.
                if (exists(it.fileName)) { voiceKeys[index] = key; continue }
            }
            recoverVoice(key)?.let {
                voices[key] = it
                voiceKeys[index] = key
                onAsset(ProducedAsset.Voice(it))
                continue
            }
            progress(ProductionProgress(index, ProductionStage.VOICING))
            try {
                // If the duration cannot be read, error throws, the catch below turns it into a
                // warning, and the scene is left without a voice key.
                val audio = client.synthesize(scene.narration, speaker(storyboard.voice))
                val fileName = "creation/voice-$key.mp3"
                blobs.write("$workDirectory/$fileName", audio)
                val seconds = renderer.durationSeconds("$workDirectory/$fileName")
                    ?: error("配音文件读不出时长")
                val asset = VoiceAsset(key, fileName, seconds)
                voices[key] = asset
                voiceKeys[index] = key
                onAsset(ProducedAsset.Voice(asset))
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                // One warning, not one per scene.
                if (!voiceFailed) warnings += "配音没生成成功（${short(error)}），这条片只出字幕不出声"
                voiceFailed = true
            }
        }

        // Only announced when some scene wanted a voice.
        if (speech == null && storyboard.scenes.any { it.hasNarration }) {
            warnings += "没有绑定配音能力，这条片只出字幕不出声"
        }

        // Seconds use the real voice length when this scene got a voice key, else the estimate.
        val plans = storyboard.scenes.mapIndexed { index, scene ->
            Plan(index, scene, renderSeconds(scene, voiceKeys[index]?.let { voices[it]?.seconds }))
        }

        val pending = plans.toMutableList()
        val inFlightPrompts = mutableSetOf<String>()
        // Keyed by scene index so results gathered out of order from parallel workers can be put
        // back in storyboard order.
        val results = mutableMapOf<Int, Triple<String, SceneAsset, List<String>>>()
        val lock = Mutex()
        // Two workers draw in parallel; each reads a snapshot of the shared scene map taken under
        // the lock, reports only new assets, and marks every scene done, cached ones included.
        ProduceBlock(plans, lock, this, storyboard, tier, progress, pending, inFlightPrompts, scenes, results, onAsset).run()

        // Any index with no result keeps the empty string.
        val sceneKeys = MutableList(storyboard.scenes.size) { "" }
        // Sorting by index keeps scene warnings in storyboard order after the voice warnings.
        for ((index, result) in results.entries.sortedBy { it.key }) {
            sceneKeys[index] = result.first
            warnings += result.third
        }

        return Production(
            voices = voices,
            scenes = scenes,
            sceneKeys = sceneKeys,
            voiceKeys = voiceKeys.toList(),
            warnings = warnings,
        )
    }

    internal data class Plan(val index: Int, val scene: StoryboardScene, val seconds: Double)

    /**
     * Signals a missing client or capability; visual falls to the next tier without adding a
     * warning for it.
     */
    private class TierUnavailable : Exception("这一档不可用")

    /** One scene, degrading to the tier's fallback on failure. */
    internal suspend fun visual(
        scene: StoryboardScene,
        index: Int,
        seconds: Double,
        style: String,
        preferredTier: VisualTier,
        existing: Map<String, SceneAsset>,
        progress: (ProductionProgress) -> Unit,
    ): Triple<String, SceneAsset, List<String>> {
        /**
         * Collects one warning per failed tier, across every fallback attempt for this scene.
         */
        val warnings = mutableListOf<String>()
        var tier: VisualTier? = preferredTier
        while (true) {
            val current = tier ?: throw TierUnavailable()
            currentCoroutineContext().ensureActive()
            // Each tier has its own key, so a fallback attempt looks up and writes a different
            // cache entry.
            val key = keyFor(current, scene, index, seconds, style)
            existing[key]?.let { asset ->
                if (exists(asset.fileName)) return Triple(key, asset, warnings)
            }
            val fileName = "creation/scene-$key.mp4"
            val path = "$workDirectory/$fileName"
            // A valid render already on disk is reused, not regenerated.
            if (blobs.exists(path)) {
                // A file whose duration is unreadable or not positive is ignored and rendered
                // again over the same path.
                renderer.durationSeconds(path)?.takeIf { it > 0 }?.let { onDisk ->
                    return Triple(key, SceneAsset(key, fileName, current, onDisk), warnings)
                }
            }
            try {
                when (current) {
                    VisualTier.VIDEO -> {
                        val client = video ?: throw TierUnavailable()
                        progress(ProductionProgress(index, ProductionStage.FILMING))
                        val bytes = client.generate(
                            scene.visualPrompt, videoRatio, scene.durationSeconds, videoResolution,
                        )
                        // The generated clip is written raw, then normalized into the final scene
                        // path.
                        val raw = "$directory/raw-$key.mp4"
                        blobs.write(raw, bytes)
                        progress(ProductionProgress(index, ProductionStage.ENCODING))
                        renderer.normalizeClip(raw, path)
                    }
                    VisualTier.IMAGE -> {
                        if (image == null) throw TierUnavailable()
                        progress(ProductionProgress(index, ProductionStage.DRAWING))
                        val frame = cachedImage(scene.visualPrompt)
                        progress(ProductionProgress(index, ProductionStage.ENCODING))
                        // The motion alternates by index parity, which is why the IMAGE key
                        // includes index % 2.
                        renderer.kenBurns(frame, seconds, index % 2 == 0, path)
                    }
                    VisualTier.TYPOGRAPHY -> {
                        progress(ProductionProgress(index, ProductionStage.CARDING))
                        renderer.textCard(scene, style, seconds, path)
                    }
                }
                // If the rendered file's length cannot be read, the planned seconds are recorded.
                val made = renderer.durationSeconds(path) ?: seconds
                return Triple(key, SceneAsset(key, fileName, current, made), warnings)
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                // With no fallback the error propagates out of visual. Example: VIDEO with no
                // client throws TierUnavailable, so it moves to the fallback tier silently.
                val fallback = current.fallback ?: throw error
                if (error !is TierUnavailable) {
                    warnings += "第 ${index + 1} 场${current.displayName}失败（${short(error)}），改用${fallback.displayName}"
                }
                tier = fallback
            }
        }
    }

    /** One frame per prompt, cached in the store. */
    private suspend fun cachedImage(prompt: String): String {
        // One image per prompt text, shared by every scene and tier attempt with that prompt.
        val key = AssetKey.make("image", prompt)
        val path = "$directory/image-$key.jpg"
        if (blobs.exists(path)) return path
        val client = image ?: throw TierUnavailable()
        val url = client.generate(prompt + imagePromptSuffix, imageSize)
        // A failed download throws, which visual catches and treats as a failure of the IMAGE
        // tier.
        blobs.write(path, download.get(url) ?: error("插画没下载下来"))
        return path
    }

    /** Reuse voice audio already in the store. */
    private suspend fun recoverVoice(key: String): VoiceAsset? {
        // Extensions are tried in this order; the first file with a readable, positive duration
        // wins.
        for (extension in listOf("mp3", "m4a", "wav")) {
            val fileName = "creation/voice-$key.$extension"
            if (!blobs.exists("$workDirectory/$fileName")) continue
            val seconds = renderer.durationSeconds("$workDirectory/$fileName") ?: continue
            if (seconds <= 0.0) continue
            return VoiceAsset(key, fileName, seconds)
        }
        return null
    }

    private fun exists(fileName: String): Boolean = blobs.exists("$workDirectory/$fileName")

    /** The asset key for the tier a scene will actually be produced at. */
    public fun keyFor(tier: VisualTier, scene: StoryboardScene, index: Int, seconds: Double, style: String): String = when (tier) {
        // Video clips are sized by the storyboard duration, not the voice length, so seconds and
        // style are left out of this key.
        VisualTier.VIDEO -> AssetKey.make(
            "scene", tier.wire,
            scene.visualPrompt, scene.durationSeconds.toString(), renderer.canvas,
        )
        // The frame and the treatment both vary; seconds and canvas bust it.
        VisualTier.IMAGE -> AssetKey.make(
            "scene", tier.wire,
            scene.visualPrompt, twoDecimals(seconds), (index % 2).toString(), renderer.canvas,
        )
        // The palette is derived from style + prompt, so it is folded in —
        // a restyle must rebuild the card, not reuse the old one.
        VisualTier.TYPOGRAPHY -> AssetKey.make(
            "scene", tier.wire,
            style, scene.visualPrompt, scene.overlayText ?: "",
            scene.narration, scene.purpose, twoDecimals(seconds), renderer.canvas,
        )
    }

    /**
     * Applies the constructor's forced floor, which can lower quality but never raise it toward
     * VIDEO.
     */
    internal fun effectiveTier(preferred: VisualTier): VisualTier = effective(preferred, forcedTier)
}
