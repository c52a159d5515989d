package dordarex.brain.capabilities

import dordarex.brain.Usage
import dordarex.protocol.Copy
import dordarex.protocol.localized

/** Token quota for the trial account.
 *
 * [read] and [write] load and store the used-token count; both go through an internal lock.
 */
class TrialQuota(
    private val read: () -> Int,
    private val write: (Int) -> Unit
) {
    private val lock = Any()

    /** Tokens used so far (prompt + completion), never negative. */
    val used: Int get() = synchronized(lock) { readSanitized() }
    val isExhausted: Boolean get() = used >= LIMIT

    /** Adds a request's prompt and completion tokens to the used count. */
    fun add(usage: Usage) {
        // Read, add and write under one lock, so concurrent adds cannot overwrite each other's
        // counts. A negative stored count restarts from 0.
        synchronized(lock) {
            write(readSanitized() + usage.promptTokens + usage.completionTokens)
        }
    }

    private fun readSanitized(): Int = maxOf(0, read())

    companion object {
        /** Trial token budget. */
        const val LIMIT = 200_000

        /** Music is blocked only for a trial account whose quota is exhausted. */
        fun allowsMusic(isTrial: Boolean, quotaExhausted: Boolean): Boolean = !isTrial || !quotaExhausted

        /** Usage text `used / limit`: in `万` with one rounded decimal for Chinese, in `k` otherwise. */
        fun statusText(used: Int): String {
            val clamped = maxOf(0, used)
            val zh = Copy.language == "zh"
            fun fmt(n: Int): String =
                if (!zh) "${n / 1000}k"
                else { val tenth = (n + 500) / 1000; "${tenth / 10}.${tenth % 10} 万" }
            // The limit text is fixed and does not follow LIMIT.
            return localized("试用 · 已用 %s / %s", fmt(clamped), if (zh) "20 万" else "200k")
        }
    }
}
