package dordarex.session

import dordarex.brain.TracingTransport
import dordarex.brain.capabilities.Capability
import dordarex.brain.capabilities.CapabilityManifest
import dordarex.brain.capabilities.TrialQuota
import dordarex.brain.clients.MusicClient
import dordarex.protocol.MusicSpec
import java.util.concurrent.CancellationException
import kotlin.time.TimeSource
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update

class EditingSession(
    private val blobs: BlobStore,
    private val musicClient: (CapabilityManifest.ServiceBinding, String) -> MusicClient?,
    private val accounts: AccountStore,
    private val trialQuota: TrialQuota?,
    private val trace: ((String) -> Unit)?,
    private val now: () -> String,
    private val newID: () -> String,
) {
    private val _notice = MutableStateFlow<String?>(null)

    private val _steps = MutableStateFlow<List<DirectorStep>>(emptyList())

    private suspend fun generateMusic(rawMood: String): MusicSpec? {
        val mood = rawMood.trim()
        // A blank mood returns quietly, with no notice and no trace.
        if (mood.isEmpty()) return null
        // Trial gate: a trial account whose quota is used up gets no music.
        val musicBinding = getManifest().services[Capability.MUSIC]
        // The gate applies only when a music binding exists and a quota is configured. Otherwise
        // the client check below decides.
        if (musicBinding != null && trialQuota != null &&
            !TrialQuota.allowsMusic(isTrial(musicBinding.accountID), trialQuota.isExhausted())
        ) {
            _notice.value = "试用额度已用完，这版没配乐。"
            trace?.let { TracingTransport.record(it, mapOf(
                "at" to now(), "event" to "music", "mood" to mood, "error" to "试用额度已用完")) }
            return null
        }
        // This is null when there is no music binding, no key, a blank key, or the factory returns
        // no client.
        val client = musicBinding
            ?.let { accounts.apiKey(it.accountID) }
            ?.takeIf { it.isNotBlank() }
            ?.let { musicClient(musicBinding, it) }
        if (client == null) {
            _notice.value = "没有账户提供配乐能力，这版没配乐。"
            trace?.let { TracingTransport.record(it, mapOf(
                "at" to now(), "event" to "music", "mood" to mood, "error" to "没有账户提供配乐能力")) }
            return null
        }
        // The step is added before the call, so it shows even if generation fails.
        _steps.update { steps -> steps + DirectorStep("set_music", "生成配乐：" + mood.take(30)) }
        val started: TimeSource.Monotonic.ValueTimeMark = TimeSource.Monotonic.markNow()
        val fields: MutableMap<String, Any> = mutableMapOf("at" to now(), "event" to "music", "mood" to mood)
        val generated = try {
            client.generateInstrumental(mood + "，无人声背景音乐，适合口播视频垫底")
        } catch (e: CancellationException) {
            // Cancellation is rethrown so the coroutine stops, instead of being recorded as a
            // failed generation.
            throw e
        } catch (e: Exception) {
            fields["error"] = e.toString()
            null
        }
        val spec: MusicSpec? = if (generated != null) {
            // Store the track in the work directory; the spec keeps its relative path.
            val relative = "music/music-${newID()}.mp3"
            blobs.write("${getWorkDirectory()}/$relative", generated.mp3)
            val musicSpec = MusicSpec(mood, 1.0, 1.0, relative)
            fields["musicSeconds"] = generated.durationSeconds
            fields["bytes"] = generated.mp3.size
            musicSpec
        } else {
            _notice.value = "配乐没生成成功，先不配。"
            null
        }
        // Recorded on success and on failure. The elapsed time is kept at millisecond precision:
        // 2345 ms gives 2.345.
        fields["seconds"] = started.elapsedNow().inWholeMilliseconds / 1000.0
        trace?.let { TracingTransport.record(it, fields) }
        return spec
    }

    // Puts the advice on its own line before the text, if there is any advice.
    private fun prefixed(advice: String, text: String): String =
        if (advice.isEmpty()) text else advice + "\n" + text
}
