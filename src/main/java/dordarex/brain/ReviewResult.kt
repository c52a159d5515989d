package dordarex.brain

import dordarex.protocol.DisplayWidth
import dordarex.protocol.LooseStringListSerializer
import dordarex.protocol.localized
import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient

@Serializable
data class ReviewResult(
    val passed: Boolean = false,
    val summary: String = "",
    @Serializable(with = LooseStringListSerializer::class)
    val issues: List<String> = emptyList(),
    @Serializable(with = LooseStringListSerializer::class)
    val suggestions: List<String> = emptyList(),
    /**
     * Did the plan deliver the user's request? null → nothing to say; false → the request did
     * not land, and the user text quotes it back. The flag itself never becomes UI text.
     */
    val instructionHandled: Boolean? = null,
    /** NOT a wire field. The settings change the plan applied; empty when nothing changed. */
    @Transient
    val appliedSettings: String = "",
    /**
     * Whether the plan only changed settings. Together with a non-empty [appliedSettings] it
     * keeps the "request did not land" notice out of the user text.
     */
    @Transient
    val settingsOnly: Boolean = false,
    /** The user's raw instruction. */
    @Transient
    val instruction: String = "",
) {
    /** The text shown to the user, built from the review. */
    val userText: String
        get() {
            val lines = mutableListOf(summary)
            // Trimming means a whitespace-only instruction counts as empty, so no notice is
            // quoted.
            val said = instruction.trim()
            // A settings-only plan that applied changes suppresses the not-handled notice.
            val swallowed = settingsOnly && appliedSettings.isNotEmpty()
            // A request that did not land is quoted ahead of the summary; a long instruction
            // is truncated for display.
            if (instructionHandled == false && !swallowed && said.isNotEmpty()) {
                val quote = if (DisplayWidth.units(said) <= 24.0) said
                    else DisplayWidth.truncate(said, 24.0) + "…"
                // The notice is prefixed onto the first line rather than added as a line, so the
                // summary text stays first.
                lines[0] = localized("你说的「%s」没有落实到片子里。", quote) + summary
            }
            if (issues.isNotEmpty()) {
                lines += localized("没完全做到：") + issues.joinToString(localized("；"))
            }
            if (suggestions.isNotEmpty()) {
                // Each suggestion is bracketed and space-joined, e.g. ["a", "b"] gives 「a」 「b」.
                lines += localized("可以考虑：") + suggestions.joinToString(" ") { "「$it」" }
            }
            // With an empty summary and no issues or suggestions, this returns "".
            return lines.joinToString("\n")
        }
}
