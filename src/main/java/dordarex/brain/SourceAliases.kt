package dordarex.brain

import dordarex.protocol.BriefLine
import dordarex.protocol.SentenceClip
import dordarex.protocol.Transcript

/**
 * 给 LLM 看的素材别名 + 反向映射。
 *
 * 别名按 `sourceID` 字典序分配（第 i 段 → `S{i+1}`），不依赖 Map 迭代序。
 * 模型返回的时间轴（`SentenceClip`/`BriefLine`）用 [realized] / [realizedLines] 映射回真实 id。
 *
 * [real] 容错：已知别名 → 直映；本就是真实 id → 放行；否则按字符串包含/前后缀模糊命中；
 * 仍无唯一命中且只有 1 段素材 → 映射到那段；否则原样返回。
 */
class SourceAliases(sourceIDs: List<String>) {
    val aliasToReal: Map<String, String>
    val realToAlias: Map<String, String>

    init {
        val fwd = LinkedHashMap<String, String>()
        val rev = LinkedHashMap<String, String>()
        // Sorting makes aliases independent of input order: ["b","a"] gives S1→a and S2→b. A
        // duplicated id takes two aliases, and its reverse entry keeps the later one.
        sourceIDs.sorted().forEachIndexed { i, real ->
            val alias = "S${i + 1}"
            fwd[alias] = real
            rev[real] = alias
        }
        aliasToReal = fwd
        realToAlias = rev
    }

    constructor(transcripts: Map<String, Transcript>) : this(transcripts.keys.toList())

    /** 给 LLM 的转写副本：`sourceID` 换成别名（无别名则保留原 id），按 `sourceID` 排序。 */
    fun aliased(transcripts: List<Transcript>): List<Transcript> = transcripts
        .map { it.copy(sourceID = realToAlias[it.sourceID] ?: it.sourceID) }
        .sortedBy { it.sourceID }

    fun aliased(transcripts: Map<String, Transcript>): Map<String, Transcript> =
        aliased(transcripts.values.toList()).associateBy { it.sourceID }

    /**
     * 别名（或模型给的类别名 id）→ 真实素材 id。
     * 查不到就：已是合法真实 id → 原样（直通）；按包含/前后缀唯一命中 → 该真实 id；
     * 仍不命中且本局只有 1 段素材 → 映射那段；否则原样返回（容错映射，不做强校验）。
     */
    fun real(given: String): String {
        aliasToReal[given]?.let { return it }
        // A real id passes through unchanged. This is checked before fuzzy matching so it never
        // resolves to a different id.
        if (given in realToAlias) return given
        val needle = given.lowercase()
        // Case-insensitive substring match against real ids. An ambiguous match counts as no
        // match.
        val hits = realToAlias.keys.filter { id ->
            val a = id.lowercase()
            a.endsWith(needle) || a.startsWith(needle) || a.contains(needle)
        }
        if (hits.size == 1) return hits[0]
        // With one source, any unresolved id maps to it.
        if (realToAlias.size == 1) return realToAlias.keys.first()
        return given
    }

    /** 时间轴里的别名 id → 真实 id。 */
    fun realized(clips: List<SentenceClip>): List<SentenceClip> =
        clips.map { it.copy(sourceID = real(it.sourceID)) }

    fun realizedLines(lines: List<BriefLine>): List<BriefLine> =
        lines.map { it.copy(sourceID = real(it.sourceID)) }

}
