package dordarex.brain

import io.ktor.http.fromHttpToGmtDate
import kotlin.time.Clock
import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds
import kotlin.time.Instant
import kotlinx.coroutines.delay

/**
 * A decorator that retries rate limits ([LLMError.RateLimited]) only.
 * It backs off and resends up to [maxRetries] times; if still rate-limited,
 * it rethrows that [LLMError.RateLimited].
 *
 * Any other error is rethrown at once (no retry).
 *
 * The wait prefers the Retry-After header (seconds or HTTP-date), else a stepped backoff.
 * Each retry is recorded to [trace] as `rate_limit_retry`.
 */
class RateLimitRetryTransport(
    private val inner: LLMTransport,
    private val trace: ((String) -> Unit)? = null,
    private val now: () -> String = { Clock.System.now().toString() },
    private val onWaiting: ((attempt: Int, wait: Duration) -> Unit)? = null,
) : LLMTransport {

    override suspend fun send(request: ChatRequest): ChatResponse {
        var attempt = 0
        while (true) {
            try {
                return inner.send(request)
            } catch (e: LLMError.RateLimited) {
                // attempt counts retries already made, so with maxRetries = 2 there are at most
                // three sends, and the third RateLimited is rethrown unchanged.
                if (attempt >= maxRetries) throw e
                attempt++
                val wait = retryWait(e.retryAfter, attempt, nowEpochSeconds())
                onWaiting?.invoke(attempt, wait)
                trace?.let {
                    TracingTransport.record(
                        it,
                        mapOf(
                            "at" to now(),
                            "event" to "rate_limit_retry",
                            "model" to request.model,
                            "attempt" to attempt,
                            "waitSeconds" to wait.inWholeMilliseconds / 1000.0,
                            "retryAfter" to e.retryAfter,
                        ),
                    )
                }
                delay(wait)
            }
        }
    }

    private fun nowEpochSeconds(): Long {
        // If the injected now() string is not a parseable Instant, the system clock is used, so
        // HTTP-date arithmetic still works.
        val parsed = runCatching { Instant.parse(now()) }.getOrElse { Clock.System.now() }
        return parsed.epochSeconds
    }

    companion object {
        /** 最大再試行回数。 */
        const val maxRetries = 2

        /** Stepped backoff when Retry-After is missing or invalid (2s→6s). */
        val backoff: List<Duration> = listOf(2.seconds, 6.seconds)

        /** Bounds on the wait (they correct abnormally short or long header values). */
        val maxWait: Duration = 60.seconds
        val minWait: Duration = 1.seconds

        /**
         * Reads a Retry-After header value as seconds to wait (the clock is injected: a pure function, easy to test).
         * A number is seconds; an HTTP-date is the difference from [nowEpochSeconds]. Null when it cannot be parsed.
         */
        internal fun parseRetryAfter(
            value: String?,
            nowEpochSeconds: Long,
        ): Duration? {
            // A null or blank header returns null, so the caller falls back to backoff.
            val v = value?.trim()?.takeIf { it.isNotEmpty() } ?: return null
            // Integers are tried first, then finite decimals, so NaN and Infinity are rejected. An
            // HTTP-date 30s ahead gives 30.0, and a past date goes negative.
            val seconds: Double =
                v.toLongOrNull()?.toDouble()
                    ?: v.toDoubleOrNull()?.takeIf { it.isFinite() }
                    ?: runCatching { v.fromHttpToGmtDate().timestamp }
                        .getOrNull()
                        ?.let { (it / 1000) - nowEpochSeconds }?.toDouble()
                    ?: return null
            return clamp(seconds)
        }

        private fun clamp(seconds: Double): Duration =
            when {
                // Clamping examples: -5 or 0.5 becomes 1s, 2.5 stays 2.5s, and 120 becomes 60s.
                seconds <= minWait.inWholeSeconds -> minWait
                seconds >= maxWait.inWholeSeconds -> maxWait
                else -> seconds.seconds
            }

        /** The wait for retry number [attempt] (from 1): Retry-After first, else backoff. */
        internal fun retryWait(
            retryAfter: String?,
            attempt: Int,
            nowEpochSeconds: Long,
        ): Duration =
            parseRetryAfter(retryAfter, nowEpochSeconds)
                ?: backoff.getOrElse(attempt - 1) { backoff.last() }
    }
}
