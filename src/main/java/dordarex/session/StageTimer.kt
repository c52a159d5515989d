package dordarex.session

import kotlin.time.TimeSource

/** Elapsed-time breakdown: which stages were passed through and how long each took. */
internal class StageTimer(val startedAt: String) {
    /**
     * Holds closed stages only; the open stage is added here on the next mark.
     */
    val stages = mutableListOf<Pair<String, Double>>()
    private var current: String? = null
    private val started = TimeSource.Monotonic.markNow()
    private var since = started

    /** Close the current stage and start [name]; re-marking the current one is a no-op. */
    fun mark(name: String) {
        if (name == current) return
        val now = TimeSource.Monotonic.markNow()
        // Durations are whole milliseconds in seconds: 1234 ms becomes 1.234.
        current?.let { stages += it to (now - since).inWholeMilliseconds / 1000.0 }
        current = name
        since = now
    }

    /**
     * Counts from construction, including time before any mark.
     */
    val total: Double get() = started.elapsedNow().inWholeMilliseconds / 1000.0
}
