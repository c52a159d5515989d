/*
 * Turns requests of the form "keep sentences i to j, cut these phrases" into clips addressed by
 * word index over a transcript. The strict `resolve` checks every request, finds exclude phrases,
 * caption fixes and emphasis words by matching text with whitespace and punctuation removed, and
 * subtracts the exclusions to get contiguous pieces. It gathers all problems and throws them
 * together at the end. `resolveLenient` repairs each request one at a time and then runs `resolve`
 * on that single repaired request, dropping the request if it still fails. The plausibility
 * helpers use the `fillers` set to judge whether an exclude looks like a verbal slip.
 */
package dordarex.protocol

import kotlin.math.max

/** 把「保留第 i 到 j 句、剪掉这几个词」解析成词下标区间。 */
object SentenceClipResolver {

    /**
     * Problems are collected across all requests instead of stopping at the first. A bad request
     * skips to the next one, and a good request can yield zero, one or several clips, in request
     * order.
     */
    fun resolve(
        sentenceClips: List<SentenceClip>,
        transcripts: Map<String, Transcript>,
    ): List<Clip> {
        val issues = mutableListOf<String>()
        val clips = mutableListOf<Clip>()

        sentenceClips.forEachIndexed { offset, sc ->
            val label = offset + 1
            // `label` is 1-based and used only in messages; the 0-based `offset` is what ends up
            // in `sentenceClipIndex`.
            val source = transcripts[sc.sourceID]
            if (source == null) {
                issues += "选段 $label：源 ${sc.sourceID} 不存在"
                return@forEachIndexed
            }

            val spans = TranscriptFormatter.sentences(source)
            // A transcript with no sentences gives `lastSentence` = -1, so `0..-1` is empty and
            // every index is rejected.
            val lastSentence = spans.size - 1
            if (sc.startSentence !in 0..lastSentence) {
                issues += "选段 $label：句序号 ${sc.startSentence} 超出范围，" +
                    "源 ${sc.sourceID} 只有 0 到 $lastSentence 句"
                return@forEachIndexed
            }
            if (sc.endSentence !in 0..lastSentence) {
                issues += "选段 $label：句序号 ${sc.endSentence} 超出范围，" +
                    "源 ${sc.sourceID} 只有 0 到 $lastSentence 句"
                return@forEachIndexed
            }
            if (sc.startSentence > sc.endSentence) {
                issues += "选段 $label：起始句 ${sc.startSentence} 大于结束句 ${sc.endSentence}"
                return@forEachIndexed
            }

            val keepStart = spans[sc.startSentence].startWordIndex
            val keepEnd = spans[sc.endSentence].endWordIndex
            // `subList`'s end is exclusive, hence the +1. `keptWords` covers every word from the
            // start of the first sentence through the end of the last.
            val keptWords = source.words.subList(keepStart, keepEnd + 1)

            val excluded = mutableListOf<IntRange>()
            for (text in sc.exclude) {
                // `locate` returns only the first match, so an exclude phrase that appears twice
                // has just its first occurrence cut. One missing phrase abandons the whole
                // request.
                val range = locate(text, keptWords)
                if (range == null) {
                    issues += "选段 $label：在源 ${sc.sourceID} 第 ${sc.startSentence} 到 " +
                        "${sc.endSentence} 句里找不到原话「$text」"
                    return@forEachIndexed
                }
                excluded += range
            }

            val fixes = mutableListOf<WordFix>()
            for (fix in sc.captionFixes) {
                val wrong = fix.wrong.trim()
                // 每处出现都要改
                val found = locateAll(wrong, keptWords)
                // A `wrong` that is empty after trimming gives no hits from `locateAll`, so it is
                // reported here as not found.
                if (found.isEmpty()) {
                    issues += localized(
                        "选段 %d：在源 %s 第 %d 到 %d 句里找不到要改字幕的原话「%s」",
                        label, sc.sourceID, sc.startSentence, sc.endSentence, wrong,
                    )
                    return@forEachIndexed
                }
                val right = fix.right.trim()
                // One `WordFix` is made per occurrence, each carrying that occurrence's own word
                // range.
                fixes += found.map { WordFix(it.first, it.last, wrong, right) }
            }

            val emphasis = mutableListOf<WordRange>()
            // Only the first `maximumEmphasis` entries are tried, before locating them. A word
            // that is not found adds nothing and is not reported, and a word found several times
            // adds several ranges.
            for (word in sc.emphasis.take(maximumEmphasis)) {
                val found = locateAll(word.trim(), keptWords)
                emphasis += found.map { WordRange(it.first, it.last) }
            }

            // Each gap between exclusions becomes its own clip. For example, keeping 10..20 and
            // excluding 13..14 yields 10..12 and 15..20.
            for (piece in subtract(excluded, keepStart..keepEnd)) {
                // 只剩标点的段落不采用
                if (isPunctuationOnly(source.words.subList(piece.first, piece.last + 1))) {
                    continue
                }
                clips += Clip(
                    sourceID = sc.sourceID,
                    startWordIndex = piece.first,
                    endWordIndex = piece.last,
                    purpose = sc.purpose,
                    captionFixes = fixes.filter {
                        // This is an overlap test, so a fix or emphasis range that only partly
                        // touches the piece is still attached to it.
                        it.startWordIndex <= piece.last && it.endWordIndex >= piece.first
                    },
                    emphasis = emphasis.filter {
                        it.startWordIndex <= piece.last && it.endWordIndex >= piece.first
                    },
                    sentenceClipIndex = offset,
                )
            }
        }

        // Any single issue discards every clip, including those from requests that were valid.
        if (issues.isNotEmpty()) throw PlanValidationError(issues)
        return clips
    }

    /**
     * 在词序列去掉空白和标点后拼出的字符串中定位「原话」，返回原始词下标区间。
     * 优先精确包含；找不到且原话不少于 8 字时，再用首尾各 4 字对齐，
     * 对齐出的跨度不得超过原话长度的 1.5 倍。
     */
    internal fun locate(needle: String, words: List<WordToken>): IntRange? {
        // `flat` and `origin` are parallel lists: `origin[k]` is the index field of the token that
        // character k came from. For example, tokens "我们"(5), "，"(6), "走"(7) give `flat` 我们走 and
        // `origin` 5,5,7.
        val flat = mutableListOf<Char>()
        val origin = mutableListOf<Int>()
        for (w in words) for (c in w.text) {
            if (!c.isWhitespace() && !c.isPunctuation()) {
                flat += c
                origin += w.index
            }
        }
        val sought = needle.filterNot { it.isWhitespace() || it.isPunctuation() }.toList()
        if (sought.isEmpty() || sought.size > flat.size) return null

        val exact = find(sought, flat)
        // Mapping the first and last matched characters back through `origin` widens the result to
        // whole tokens, even when the match starts or ends mid-token.
        if (exact != null) return origin[exact]..origin[exact + sought.size - 1]
        if (sought.size < 8) return null

        // For the fuzzy fallback, only the first occurrence of the 4-character head is tried. The
        // tail is then searched strictly after that head.
        val head = sought.take(4)
        val tail = sought.takeLast(4)
        val start = find(head, flat) ?: return null
        val searchFrom = start + head.size
        // If the head ends at the last character, there is no room left for a tail.
        if (searchFrom >= flat.size) return null
        val tailStart = find(tail, flat.subList(searchFrom, flat.size)) ?: return null
        val end = searchFrom + tailStart + tail.size - 1
        // The span limit is computed from the cleaned length. For a 10-character needle the limit
        // is 15, so a head at 3 with a tail ending at 20 (span 18) is rejected.
        if (end - start + 1 > (sought.size * 1.5).toInt()) return null
        return origin[start]..origin[end]
    }

    /** 在词序列拼出的串里找出 needle 的每个不重叠出现，返回各自的词下标区间。 */
    internal fun locateAll(needle: String, words: List<WordToken>): List<IntRange> {
        // This uses the same flattening as `locate`, but collects every exact hit and never uses
        // the fuzzy fallback.
        val flat = mutableListOf<Char>()
        val origin = mutableListOf<Int>()
        for (w in words) for (c in w.text) {
            if (!c.isWhitespace() && !c.isPunctuation()) {
                flat += c
                origin += w.index
            }
        }
        val sought = needle.filterNot { it.isWhitespace() || it.isPunctuation() }.toList()
        if (sought.isEmpty() || sought.size > flat.size) return emptyList()
        val hits = mutableListOf<IntRange>()
        var i = 0
        while (i + sought.size <= flat.size) {
            if (flat.subList(i, i + sought.size) == sought) {
                hits += origin[i]..origin[i + sought.size - 1]
                // Jumping past a hit prevents overlapping matches. For example, "哈哈" in "哈哈哈"
                // gives one hit, not two.
                i += sought.size
            } else i += 1
        }
        return hits
    }

    internal fun find(pattern: List<Char>, text: List<Char>): Int? {
        if (pattern.isEmpty() || pattern.size > text.size) return null
        // This is a plain left-to-right scan that returns the first position where the pattern
        // matches.
        for (i in 0..text.size - pattern.size) {
            if (text.subList(i, i + pattern.size) == pattern) return i
        }
        return null
    }

    /** 每个词都只由标点或空白组成时为真。 */
    internal fun isPunctuationOnly(words: List<WordToken>): Boolean =
        words.all { w -> w.text.all { it.isPunctuationOrWhitespace() } }

    /** 从保留区间里扣掉被剪的词，得到要采用的连续区间。 */
    internal fun subtract(excluded: List<IntRange>, whole: IntRange): List<IntRange> {
        // Exclusions are visited in start order, and `cursor` is the first word not yet covered.
        // Taking the max merges overlapping or nested exclusions. For example, whole 0..9 with
        // excluded 5..6 and 2..3 gives 0..1, 4..4 and 7..9.
        val kept = mutableListOf<IntRange>()
        var cursor = whole.first
        for (x in excluded.sortedBy { it.first }) {
            if (x.first > cursor) kept += cursor..(x.first - 1)
            cursor = max(cursor, x.last + 1)
        }
        if (cursor <= whole.last) kept += cursor..whole.last
        return kept
    }

    // === 放宽模式 ===

    /**
     * 和 resolve 同样的定位规则，但解析不过的逐条降级、不整批失败：
     * exclude 原话找不到或不像口误就保留原文，字幕修正和关键词找不到就忽略，
     * 源不存在才跳过整段。
     *
     * @return (采用的片段, 降级警告)
     */
    fun resolveLenient(
        sentenceClips: List<SentenceClip>,
        transcripts: Map<String, Transcript>,
    ): Pair<List<Clip>, List<String>> {
        // These warnings describe what was skipped or softened. Problems that are ignored
        // silently, such as empty or no-op fixes, add nothing here.
        val warnings = mutableListOf<String>()
        val clips = mutableListOf<Clip>()

        sentenceClips.forEachIndexed { offset, original ->
            var sc = original
            // 源 ID 不存在时先尝试模糊匹配
            if (transcripts[sc.sourceID] == null) {
                // The rewritten ID is what all later lookups and probes use.
                matchSource(sc.sourceID, transcripts)?.let { sc = sc.copy(sourceID = it) }
            }
            val source = transcripts[sc.sourceID]
            if (source == null) {
                warnings += "第 ${offset + 1} 段：源 ${sc.sourceID} 不存在，已跳过"
                return@forEachIndexed
            }
            val spans = TranscriptFormatter.sentences(source)
            // A source with no sentences drops the segment without any warning.
            if (spans.isEmpty()) return@forEachIndexed
            // 句序号越界纠到边界
            val lo = sc.startSentence.coerceIn(0, spans.size - 1)
            // Clamping warns, but the later swap does not. For example, with 5 sentences, start 7
            // and end 2 become lo 4 and hi 2, so the request is warned about and then becomes
            // 2..4.
            val hi = sc.endSentence.coerceIn(0, spans.size - 1)
            if (lo != sc.startSentence || hi != sc.endSentence) {
                warnings += "第 ${offset + 1} 段：句序号越界，已收到 $lo–$hi"
            }
            sc = sc.copy(startSentence = minOf(lo, hi), endSentence = maxOf(lo, hi))
            val keptWords = source.words.subList(
                spans[sc.startSentence].startWordIndex,
                spans[sc.endSentence].endWordIndex + 1,
            )

            // 逐条试：只剔除真正导致失败的那条
            val kept = mutableListOf<String>()
            for (needle in sc.exclude) {
                // Each exclude is probed alone through the strict path, so one unlocatable phrase
                // cannot hide whether the others are locatable.
                val single = SentenceClip(sc.sourceID, sc.startSentence, sc.endSentence, listOf(needle), "")
                if (tryResolve(listOf(single), transcripts) != null) {
                    // 定位成功后还要看像不像口误
                    if (!isPlausibleExclude(needle, keptWords)) {
                        // Only the first 20 characters of a phrase are quoted in a warning.
                        warnings += "第 ${offset + 1} 段：exclude「${needle.take(20)}」不像口误（疑似转写错字），已保留"
                        continue
                    }
                    kept += needle
                } else warnings += "第 ${offset + 1} 段：找不到要删的原话「${needle.take(20)}」，已保留原文"
            }
            sc = sc.copy(exclude = kept)

            val fixes = sc.captionFixes.filter { f ->
                val wrong = f.wrong.trim(); val right = f.right.trim()
                when {
                    // Empty or unchanged fixes are dropped without a warning.
                    wrong.isEmpty() || right.isEmpty() || wrong == right -> false
                    locateAll(wrong, keptWords).isEmpty() -> {
                        warnings += localized(
                            "第 %d 段：字幕修正「%s」在原话里找不到，已忽略",
                            offset + 1, wrong.take(20),
                        )
                        false
                    }
                    else -> true
                }
            }
            sc = sc.copy(captionFixes = fixes)

            // 重音词：找不到只丢这一个，不连累整段
            var emph = sc.emphasis.filter { w ->
                val m = w.trim()
                if (m.isEmpty()) false
                else if (locateAll(m, keptWords).isEmpty()) {
                    warnings += localized(
                        "第 %d 段：关键词「%s」在原话里找不到，已忽略",
                        offset + 1, m.take(20),
                    )
                    false
                } else true
            }
            // The cap applies after unlocatable words are filtered out, so locatable words fill
            // the slots. In `resolve`, by contrast, the first three are taken before locating.
            if (emph.size > maximumEmphasis) {
                val dropped = emph.drop(maximumEmphasis).joinToString(localized("、")) { it.take(20) }
                warnings += localized("第 %d 段：关键词最多 %d 个，「%s」已忽略", offset + 1, maximumEmphasis, dropped)
                emph = emph.take(maximumEmphasis)
            }
            sc = sc.copy(emphasis = emph)

            // 整段解析失败就跳过这段
            val attempt = tryResolve(listOf(sc), transcripts)
            // The probe resolves a one-element list, which stamps sentenceClipIndex 0, so the real
            // position is restored here.
            if (attempt != null) clips += attempt.map { it.copy(sentenceClipIndex = offset) }
        }
        // A segment whose final strict resolve still fails is dropped without a warning.
        return clips to warnings
    }

    /**
     * Only `PlanValidationError` becomes null; any other exception propagates to the caller.
     */
    private fun tryResolve(
        sentenceClips: List<SentenceClip>,
        transcripts: Map<String, Transcript>,
    ): List<Clip>? = try {
        resolve(sentenceClips, transcripts)
    } catch (e: PlanValidationError) {
        null
    }

    /**
     * 源 ID 不存在时兜底匹配：不分大小写的前缀、后缀或互相包含，唯一命中才用。
     */
    internal fun matchSource(given: String, transcripts: Map<String, Transcript>): String? {
        // With a single transcript, its key is returned whatever `given` is, even an empty string.
        if (transcripts.size == 1) return transcripts.keys.first() // 只有一个源时直接用它
        val g = given.lowercase()
        if (g.isEmpty()) return null
        val hit = transcripts.keys.filter {
            val k = it.lowercase()
            // Matching is case-insensitive in both directions. For example, "a" against keys "A1"
            // and "B1" matches only "A1".
            k.startsWith(g) || k.endsWith(g) || g.startsWith(k) || k.contains(g) || g.contains(k)
        }
        // Zero hits or more than one hit both give null, so an ambiguous ID is never guessed.
        return hit.singleOrNull()
    }

    /**
     * exclude 定位成功后的「像不像口误」判定。
     *
     * 去掉空白和标点后，通过条件（任一）：≥6 字、是填充词链、是结巴、前后两半相同、
     * 在保留的原话里出现 ≥2 次。
     */
    internal fun isPlausibleExclude(needle: String, words: List<WordToken>): Boolean {
        // The checks run from cheapest to most expensive. The length check counts characters only
        // after whitespace and punctuation are stripped.
        val core = needle.filterNot { it.isWhitespace() || it.isPunctuation() }
        if (core.isEmpty()) return false
        if (core.length >= 6) return true
        if (isFillerChain(core)) return true
        if (isStumble(core)) return true
        // 相邻重复（「我们要我们要」）即便短于 6 字也可信
        if (isDoubled(core)) return true
        // 其余的要在保留的原话里出现 ≥2 次才算
        val flat = StringBuilder()
        // The count is taken over the kept words only, not the whole transcript.
        for (w in words) for (c in w.text) if (!c.isWhitespace() && !c.isPunctuation()) flat.append(c)
        return occurrences(core, flat.toString()) >= 2
    }

    /** needle 是否能完整拆成一段或多段填充词 */
    internal fun isFillerChain(needle: String): Boolean {
        if (needle.isEmpty()) return false
        // `maxLen` comes from the longest entry in `fillers`, currently 3 (for example "就是说"), so
        // adding longer entries widens the search automatically.
        val maxLen = fillers.maxOf { it.length }
        val reach = BooleanArray(needle.length + 1)
        reach[0] = true
        for (i in 1..needle.length) {
            for (len in 1..maxLen.coerceAtMost(i)) {
                // `reach[i]` is true when the first i characters split fully into fillers. For
                // "就是说呃", `reach[3]` is set via "就是说" and then `reach[4]` via "呃".
                if (reach[i - len] && needle.substring(i - len, i) in fillers) { reach[i] = true; break }
            }
        }
        return reach[needle.length]
    }

    /** 前后两半完全相等，即整个念了两遍 */
    internal fun isDoubled(needle: String): Boolean {
        // Odd lengths can never split into two equal halves.
        if (needle.length < 2 || needle.length % 2 != 0) return false
        val half = needle.length / 2
        return needle.substring(0, half) == needle.substring(half)
    }

    /** 去掉开头或结尾 1～2 个字后，剩下的是填充词链 */
    internal fun isStumble(needle: String): Boolean {
        if (needle.length < 2) return false
        // Only one trim is tried for a 2-character needle. For example, "我呃" with its first
        // character cut leaves "呃", which is a filler, so it counts as a stumble.
        for (cut in 1..minOf(2, needle.length - 1)) {
            if (isFillerChain(needle.substring(cut))) return true
            if (isFillerChain(needle.substring(0, needle.length - cut))) return true
        }
        return false
    }

    /** pattern 在 text 里的不重叠出现次数（避免「我的我的」重复计数） */
    internal fun occurrences(pattern: String, text: String): Int {
        if (pattern.isEmpty() || pattern.length > text.length) return 0
        var n = 0; var i = 0
        while (i + pattern.length <= text.length) {
            // Skipping past each match gives non-overlapping counts. For example, "我的我的" occurs
            // once in "我的我的我的".
            if (text.regionMatches(i, pattern, 0, pattern.length)) { n++; i += pattern.length } else i++
        }
        return n
    }

    /**
     * 常见口误/语气填充词表。
     */
    val fillers: Set<String> = setOf(
        "呃", "嗯",                                   // 语气填充
        "啊", "哦", "额",                             // 语气尾音
        "那个", "这个",                               // 话头填充
        "就", "就是", "就是说",                       // 口水词
        "然后", "然后呢",                             // 接续口水
        "对吧", "对不对", "那么", "其实", "反正",      // 确认/让步口水
        "哎", "诶", "唉",                             // 感叹
        "呀", "嘛", "哈", "嘿", "咦", "喔",
    )
    /** 每片段关键词最多 3 个 */
    const val maximumEmphasis = 3
}
