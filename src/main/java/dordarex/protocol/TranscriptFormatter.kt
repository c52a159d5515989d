/*
 * Splits a transcript's word tokens into numbered sentence spans for editing direction, then
 * renders them as prompt text or caption text. `sentences` cuts at long pauses, or at terminal
 * punctuation followed by a shorter pause. It then moves stray leading punctuation and particles
 * back to the previous span, merges short spans, splits over-long spans at their longest internal
 * pause, and finally cuts at speaker changes. `format` and `promptText` number those spans and add
 * speaker labels when more than one speaker is counted. `captionText` applies word fixes to a copy
 * before the same text joining, so span indices stay unchanged.
 */
package dordarex.protocol

/**
 * 把转写结果按固定阈值切成可用于剪辑指挥的句段。
 */
object TranscriptFormatter {

    /** 切句阈值：停顿以秒计，长度以内容字符数计。 */
    const val sentenceBreakPause: Double = 0.35
    /**
     * Lower threshold that counts only when the word itself is a terminal punctuation token.
     */
    const val punctuationBreakPause: Double = 0.15
    const val speakerSwitchPause: Double = 0.25
    const val maximumSentenceCharacters: Int = 30
    /**
     * Shortest pause `splitLongSpan` may cut at; shorter gaps are never candidates.
     */
    const val minimumSplitPause: Double = 0.12
    /**
     * Pieces under this content length are merged into a neighbour, and a long-span split
     * producing one is rejected.
     */
    const val minimumSentenceCharacters: Int = 2

    /**
     * Matched against a token's whole text, so punctuation glued to a word does not count.
     */
    internal val terminalPunctuation = setOf("。", "！", "？", ".", "!", "?")
    /**
     * A span starting with one of these tokens gives it back to the previous span.
     */
    internal val trailingParticles = setOf("啊", "呢", "嗯", "呀", "哦", "哈", "吧", "嘛")

    fun sentences(transcript: Transcript): List<SentenceSpan> {
        if (transcript.words.isEmpty()) return emptyList()
        val boundaries = mutableListOf<SentenceSpan>()
        var spanStart = 0
        // Span indices come from `word.index` but are later used as positions in `words`, so the
        // two must coincide.
        for (word in transcript.words) {
            val pause = transcript.pauseAfter(word.index)
            // A word with no recorded pause after it never ends a span here.
            val isSentenceBreak = pause?.let(::isSentenceBreak) == true
            // Example: a token "。" followed by a 0.2s pause ends a span even though 0.2 is below
            // `sentenceBreakPause`.
            val isPunctuationBreak = word.text in terminalPunctuation &&
                pause?.let { meets(it.duration, punctuationBreakPause) } == true
            if (isSentenceBreak || isPunctuationBreak) {
                boundaries += SentenceSpan(startWordIndex = spanStart, endWordIndex = word.index)
                spanStart = word.index + 1
            }
        }
        // Adds the tail after the last cut; when the final word already ended a span, nothing is
        // added.
        if (spanStart < transcript.words.size) {
            boundaries += SentenceSpan(startWordIndex = spanStart, endWordIndex = transcript.words.lastIndex)
        }

        // Leading punctuation is moved first, so a span's length is measured without the tokens it
        // is about to lose.
        val punctuationCaptured = mergeShortSpans(
            moveLeadingPunctuationBack(boundaries, transcript.words),
            transcript.words,
        )
        // Speaker splitting runs last, on spans already capped by length.
        return punctuationCaptured
            .flatMap { splitLongSpan(it, transcript) }
            .flatMap { splitBySpeaker(it, transcript) }
    }

    /** 说话人不足两人时不切；只在换人且停顿足够长处切开。 */
    internal fun splitBySpeaker(span: SentenceSpan, t: Transcript): List<SentenceSpan> {
        // With under two speakers, or a one-word span, there is nothing to split.
        if (t.speakers.size < 2 || span.startWordIndex >= span.endWordIndex) return listOf(span)
        val result = mutableListOf<SentenceSpan>()
        var segmentStart = span.startWordIndex
        var segmentSpeaker = speakerOfWord(span.startWordIndex, t)
        for (index in span.startWordIndex + 1..span.endWordIndex) {
            // Words without a speaker tag are skipped and do not change the current segment
            // speaker.
            val speaker = speakerOfWord(index, t) ?: continue
            // A missing pause is treated as a zero duration.
            val pause = t.pauseAfter(index - 1)?.duration ?: 0.0
            val isStableSpeakerBoundary = segmentSpeaker != null &&
                speaker != segmentSpeaker &&
                meets(pause, speakerSwitchPause)
            if (isStableSpeakerBoundary) {
                result += SentenceSpan(startWordIndex = segmentStart, endWordIndex = index - 1)
                segmentStart = index
            }
            // The current speaker advances even when no cut was made, so a brief interjection
            // without a long enough pause becomes the speaker later words are compared against.
            segmentSpeaker = speaker
        }
        // No stable boundary found: the span is returned unchanged.
        if (result.isEmpty()) return listOf(span)
        result += SentenceSpan(startWordIndex = segmentStart, endWordIndex = span.endWordIndex)
        // Cutting can leave tiny pieces, which are re-attached only to a same-speaker predecessor.
        return mergeShortSameSpeaker(result, t)
    }

    private fun mergeShortSameSpeaker(pieces: List<SentenceSpan>, t: Transcript): List<SentenceSpan> {
        val merged = mutableListOf<SentenceSpan>()
        for (piece in pieces) {
            val previous = merged.lastOrNull()
            // The first piece is never merged; a short piece whose speaker differs from the
            // previous piece's stays separate.
            if (previous != null &&
                characterCount(t.words, piece.startWordIndex, piece.endWordIndex) < minimumSentenceCharacters &&
                SpeakerTagger.speakerOf(previous, t.words, t.speakers) == SpeakerTagger.speakerOf(piece, t.words, t.speakers)
            ) {
                merged[merged.lastIndex] = previous.copy(endWordIndex = piece.endWordIndex)
            } else {
                merged += piece
            }
        }
        return merged
    }

    /**
     * Queries a one-word span so `SpeakerTagger` can be reused per word.
     */
    private fun speakerOfWord(index: Int, t: Transcript): Int? =
        SpeakerTagger.speakerOf(SentenceSpan(index, index), t.words, t.speakers)

    internal fun splitLongSpan(
        span: SentenceSpan,
        transcript: Transcript,
    ): List<SentenceSpan> {
        val words = transcript.words
        if (characterCount(words, span.startWordIndex, span.endWordIndex) <= maximumSentenceCharacters) {
            return listOf(span)
        }
        // Only pauses after the start word and before the end word qualify, so both halves are
        // non-empty; `maxByOrNull` keeps the first of equal maxima.
        val splitPause = transcript.pauses
            .filter {
                it.afterWordIndex >= span.startWordIndex &&
                    it.afterWordIndex < span.endWordIndex &&
                    meets(it.duration, minimumSplitPause)
            }
            .maxByOrNull { it.duration }
            ?: return listOf(span)
        val first = SentenceSpan(
            startWordIndex = span.startWordIndex,
            endWordIndex = splitPause.afterWordIndex,
        )
        val second = SentenceSpan(
            startWordIndex = splitPause.afterWordIndex + 1,
            endWordIndex = span.endWordIndex,
        )
        // If either half would be too short, the whole span is kept even though it exceeds the
        // maximum, and no other pause is tried.
        if (characterCount(words, first.startWordIndex, first.endWordIndex) < minimumSentenceCharacters ||
            characterCount(words, second.startWordIndex, second.endWordIndex) < minimumSentenceCharacters
        ) {
            return listOf(span)
        }
        // Each half is strictly smaller, so the recursion ends.
        return splitLongSpan(first, transcript) + splitLongSpan(second, transcript)
    }

    /**
     * The range is inclusive on both ends.
     */
    internal fun characterCount(words: List<WordToken>, from: Int, to: Int): Int =
        (from..to).sumOf { contentCharacterCount(words[it].text) }

    internal fun moveLeadingPunctuationBack(
        spans: List<SentenceSpan>,
        words: List<WordToken>,
    ): List<SentenceSpan> {
        val normalized = spans.toMutableList()
        // Assumes spans are contiguous, so the previous span can simply end at the shifted token.
        for (next in 1 until normalized.size) {
            // The `start < end` guard never moves a span's last word, so one-token spans keep
            // their token.
            while (normalized[next].startWordIndex < normalized[next].endWordIndex &&
                (isPunctuationOnly(words[normalized[next].startWordIndex].text) ||
                    words[normalized[next].startWordIndex].text in trailingParticles)
            ) {
                val previous = normalized[next - 1]
                normalized[next - 1] = previous.copy(endWordIndex = normalized[next].startWordIndex)
                normalized[next] = normalized[next].copy(startWordIndex = normalized[next].startWordIndex + 1)
            }
        }
        return normalized.filter { it.startWordIndex <= it.endWordIndex }
    }

    internal fun mergeShortSpans(
        spans: List<SentenceSpan>,
        words: List<WordToken>,
    ): List<SentenceSpan> {
        // A span shorter than the minimum is glued onto the one before it, e.g. a one-character
        // span after a five-character span becomes one span; the first span is always kept.
        val merged = mutableListOf<SentenceSpan>()
        for (span in spans) {
            val previous = merged.lastOrNull()
            val length = characterCount(words, span.startWordIndex, span.endWordIndex)
            if (previous == null || length >= minimumSentenceCharacters) {
                merged += span
            } else {
                merged[merged.lastIndex] = previous.copy(endWordIndex = span.endWordIndex)
            }
        }
        return merged
    }

    // ---------- 提示词视图 ----------

    fun promptText(transcripts: List<Transcript>): String =
        transcripts.joinToString("\n\n") { format(it) }

    internal fun format(t: Transcript): String {
        val sentenceSpans = sentences(t)
        // The heading's speaker count is computed over the final spans, not from `t.speakers`
        // directly.
        val speakerCount = SpeakerTagger.speakerCount(t, sentenceSpans)
        val multiSpeaker = speakerCount > 1
        val heading = if (multiSpeaker) "，$speakerCount 人对话" else ""
        val lines = mutableListOf("""=== 源 ${t.sourceID}（${clock(t.duration)}，${sentenceSpans.size} 句$heading）===""")
        if (sentenceSpans.isEmpty()) {
            lines += "（没有识别到语音）"
            return lines.joinToString("\n")
        }
        for ((index, span) in sentenceSpans.withIndex()) {
            // `subList`'s end is exclusive, hence the +1.
            val words = t.words.subList(span.startWordIndex, span.endWordIndex + 1)
            val text = if (multiSpeaker) speakerAnnotatedText(span, t) else sentenceText(words, t.locale)
            var line = "⟨$index⟩ [${clock(words.first().start)}] $text"
            val pause = t.pauseAfter(span.endWordIndex)
            // Only pauses meeting the sentence-break threshold are shown, even when a span was cut
            // for another reason.
            if (pause != null && isSentenceBreak(pause)) {
                line += " ⟪停顿 ${pauseSeconds(pause.duration)}s⟫"
            }
            lines += line
        }
        return lines.joinToString("\n")
    }

    internal fun speakerAnnotatedText(span: SentenceSpan, t: Transcript): String {
        val sb = StringBuilder()
        var segmentStart = span.startWordIndex
        var segmentSpeaker: Int? = null
        // Untagged words before the first tagged one are still printed, after the first label,
        // because `segmentStart` stays at the span start.
        for (index in span.startWordIndex..span.endWordIndex) {
            val speaker = SpeakerTagger.speakerOf(SentenceSpan(index, index), t.words, t.speakers) ?: continue
            when {
                segmentSpeaker == null -> {
                    segmentSpeaker = speaker
                    sb.append("〔${SpeakerTagger.label(speaker)}〕")
                }
                speaker != segmentSpeaker -> {
                    // Flushes the previous speaker's words, excluding the word that switched.
                    sb.append(sentenceText(t.words.subList(segmentStart, index), t.locale))
                    sb.append("〔${SpeakerTagger.label(speaker)}〕")
                    segmentSpeaker = speaker
                    segmentStart = index
                }
                else -> Unit
            }
        }
        sb.append(sentenceText(t.words.subList(segmentStart, span.endWordIndex + 1), t.locale))
        return sb.toString()
    }

    /** 字幕与提示词共用同一套可读文本规则；纠错只替换字幕侧，不改指挥索引。 */
    fun captionText(words: List<WordToken>, fixes: List<WordFix>, locale: String): String {
        if (fixes.isEmpty()) return sentenceText(words, locale)
        val corrected = words.toMutableList()
        for (fix in fixes) {
            // Matches by `word.index`, not position, so `words` may be a slice of the transcript.
            val indices = corrected.indices.filter {
                corrected[it].index in fix.startWordIndex..fix.endWordIndex
            }
            val first = indices.firstOrNull() ?: continue
            // The fix's text goes into its first token and the other covered tokens are blanked,
            // so the joined text carries it once; if `wrong` is not found, the whole covered text
            // becomes `right`.
            if (corrected[first].index == fix.startWordIndex) {
                val original = indices.joinToString("") { corrected[it].text }
                val replaced = original.replace(fix.wrong, fix.right)
                corrected[first] = corrected[first].copy(text = if (replaced == original) fix.right else replaced)
                indices.drop(1).forEach { corrected[it] = corrected[it].copy(text = "") }
            } else {
                // A fix starting before this slice only blanks the tokens it covers here.
                indices.forEach { corrected[it] = corrected[it].copy(text = "") }
            }
        }
        // Later fixes see text already changed by earlier ones.
        return sentenceText(corrected, locale)
    }

    /** 中文紧密拼接；英文等逐词文本在词端之间补空格并保留标点 token。 */
    fun sentenceText(words: List<WordToken>, locale: String): String {
        // Locales starting with "zh" join tokens with no separator.
        if (locale.startsWith("zh")) return words.joinToString("") { it.text }
        val sb = StringBuilder()
        for (word in words) {
            // `all` is true for empty text, so tokens blanked by `captionText` add no extra space.
            val isPunctuation = word.text.all(::isPunctuation)
            if (sb.isNotEmpty() && !isPunctuation) sb.append(' ')
            sb.append(word.text)
        }
        return sb.toString()
    }

    internal fun isSentenceBreak(pause: Pause) = meets(pause.duration, sentenceBreakPause)

    internal fun pauseSeconds(duration: Double): String {
        // 先取整到毫秒，再按 0.1s 展示；停顿判断仍使用完整时长。
        val milliseconds = (duration * 1000).roundHalfAwayFromZero() / 1000
        // Example: 1.26 becomes 1.26 after millisecond rounding, then 12.6 rounds to 13 tenths,
        // printed as "1.3".
        val tenths = (milliseconds * 10).roundHalfAwayFromZero().toLong()
        return "${tenths / 10}.${tenths % 10}"
    }
}
