package dordarex.brain.capabilities

import dordarex.brain.OpenAIWire

/**
 * Pure verdict mapping for the probe, so every branch is testable with an injected
 * status/body/error.
 */
object ProbeJudge {

    /** Case-insensitive substrings that signal "this model is simply not enabled / unknown /
     *  retired" (vs a generic error). */
    val notEnabledMarkers = listOf(
        "notopen", "not open", "未开通",
        "does not exist", "not exist",
        "notfound", "not found",
        "no such model", "unsupportedmodel",
        "invalidendpointormodel", "model_not_found",
        "no longer available"
    )

    /** Chat-ping verdict: any 2xx ⇒ works; 401/403 ⇒ unauthorized (hint a key/permission
     *  problem); a 4xx whose body carries a not-enabled marker ⇒ notEnabled; any other status ⇒
     *  failed; transport error ⇒ failed (network). */
    fun judge(status: Int?, body: ByteArray, error: Throwable?): ProbeResult {
        // A transport error outranks any status, so a failed call is never judged by a partial
        // response.
        if (error != null) {
            return ProbeResult(ProbeResult.Status.FAILED, detail = "网络问题：${error.message ?: "$error"}")
        }
        if (status == null) return ProbeResult(ProbeResult.Status.FAILED, detail = "非 HTTP 响应")
        val excerpt = OpenAIWire.errorExcerpt(body)
        return when {
            status in 200..299 -> ProbeResult(ProbeResult.Status.OK, detail = "通")
            // Checked before the 4xx branch, so 401/403 stay UNAUTHORIZED even if the body holds a
            // not-enabled marker.
            status == 401 || status == 403 ->
                ProbeResult(ProbeResult.Status.UNAUTHORIZED, detail = "key 无效或没有权限（HTTP $status）")
            status in 400..499 -> {
                // All markers are lowercase, so lowercasing the excerpt makes the match
                // case-insensitive.
                val lower = excerpt.lowercase()
                val notEnabled = notEnabledMarkers.any { lower.contains(it) }
                if (notEnabled) ProbeResult(ProbeResult.Status.NOT_ENABLED, detail = "未开通或模型名不对（HTTP $status）：$excerpt")
                else ProbeResult(ProbeResult.Status.FAILED, detail = "HTTP $status：$excerpt")
            }
            else -> ProbeResult(ProbeResult.Status.FAILED, detail = "HTTP $status：$excerpt")
        }
    }

    /** Auth-only verdict mapping for models that can't be checked with a real chat ping.
     *  401/403 ⇒ unauthorized; 5xx ⇒ failed; 410, or a 4xx body with a not-enabled marker ⇒
     *  notEnabled; anything else ⇒ OK (auth passed). */
    fun judgeAuthOnly(status: Int?, body: ByteArray, error: Throwable?): ProbeResult {
        if (error != null) {
            return ProbeResult(ProbeResult.Status.FAILED, detail = "网络问题：${error.message ?: "$error"}")
        }
        if (status == null) return ProbeResult(ProbeResult.Status.FAILED, detail = "非 HTTP 响应")
        return when {
            status == 401 || status == 403 ->
                ProbeResult(ProbeResult.Status.UNAUTHORIZED, detail = "key 无效或没有权限（HTTP $status）")
            // Only 5xx fails here. Any other status without a marker, such as 404 or 429, counts
            // as auth passed.
            status >= 500 -> {
                ProbeResult(ProbeResult.Status.FAILED, detail = "HTTP $status：${OpenAIWire.errorExcerpt(body)}")
            }
            else -> {
                val excerpt = OpenAIWire.errorExcerpt(body)
                // 410 = endpoint retired ⇒ not-enabled
                if (status == 410) ProbeResult(ProbeResult.Status.NOT_ENABLED, detail = "接口已停用（HTTP $status）：$excerpt")
                else {
                    // Bodies are scanned only for 4xx, so a 2xx or 3xx reply with marker text
                    // still maps to OK.
                    val notEnabled = status in 400..499 && notEnabledMarkers.any { excerpt.lowercase().contains(it) }
                    if (notEnabled) ProbeResult(ProbeResult.Status.NOT_ENABLED, detail = "未开通或已停用（HTTP $status）：$excerpt")
                    else ProbeResult(
                        ProbeResult.Status.OK,
                        detail = "鉴权通过（HTTP $status）",
                    )
                }
            }
        }
    }
}
