@file:OptIn(kotlin.uuid.ExperimentalUuidApi::class)

package dordarex.protocol

import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.Serializable
import kotlin.time.Clock
import kotlin.uuid.Uuid

/**
 * 项目。
 * 切片：parentID 非空 = 子项目；sliceIndex = 切片序号。
 */
@Serializable
data class Project(
    val id: String,
    val name: String,
    val createdAt: String,
    val sources: List<Source>,
    val transcripts: Map<String, Transcript>,
    val versions: List<PlanVersion>,
    val currentVersionID: String? = null,
    val messages: List<ChatMessage>,
    val usage: List<UsageRecord> = emptyList(),
    val parentID: String? = null,
    val sliceIndex: Int? = null,
    val topics: List<Brief> = emptyList(),
    val skippedSourceIDs: List<String> = emptyList(),
    // 缺字段时补默认 "talk"；等于默认值时不写出
    @EncodeDefault(EncodeDefault.Mode.NEVER)
    val kind: String = "talk",
    val creationIdea: String? = null
) {
    /**
     * This is null when currentVersionID is unset or matches no version.
     */
    val currentVersion: PlanVersion?
        get() = currentVersionID?.let { id -> versions.firstOrNull { it.id == id } }

    /** 再记几条没有人声、跳过的素材；已记过的不重复。 */
    fun withMoreSkipped(sourceIDs: List<String>): Project =
        copy(skippedSourceIDs = (skippedSourceIDs + sourceIDs).distinct())

    /** 记一次模型用量；角色记成项目类型，与创作／素材会话的 "creation"／"footage" 一致。 */
    fun recording(usage: dordarex.brain.Usage, at: String): Project =
        copy(usage = this.usage + UsageRecord(at, kind, usage.promptTokens, usage.completionTokens))

    companion object {
        /** 切片标题：有标题则用标题，没有则取核心信息前 12 列宽。 */
        fun sliceTitle(brief: Brief): String =
            brief.title.ifEmpty { DisplayWidth.truncate(brief.coreMessage, 12.0) }

        /** 切片版生成：每个子项目按自己 brief 的初始版独立成版。
         *  id/now 可注入，默认为随机 UUID 与当前时间。 */
        fun sliceChild(
            parent: Project, brief: Brief, note: String,
            index: Int, total: Int,
            id: String = Uuid.random().toString(),
            now: String = Clock.System.now().toString()
        ): Project {
            val title = sliceTitle(brief)
            // The version id is always random, even when id is injected. As the only version, it
            // becomes current.
            val version = PlanVersion(
                id = Uuid.random().toString(), createdAt = now,
                instruction = "切片 $index：$title", aiNote = note,
                brief = brief, plan = null,
            )
            val intro = ChatMessage(
                id = Uuid.random().toString(), role = ChatRole.SYSTEM,
                text = "来自《${parent.name}》的切片，方案由编导统一给出。",
                planVersionID = null, createdAt = now,
            )
            // The child shares the parent's sources, transcripts and skipped sources, but starts
            // with no usage or topics. kind and creationIdea take their defaults, not the parent's
            // values. For example, parent "Talk" with index 2 and total 5 gives "Talk · 切片
            // 2/5：Intro".
            return Project(
                id = id, name = "${parent.name} · 切片 $index/$total：$title",
                createdAt = now, sources = parent.sources, transcripts = parent.transcripts,
                versions = listOf(version), currentVersionID = version.id,
                messages = listOf(intro), usage = emptyList(), parentID = parent.id,
                sliceIndex = index, topics = emptyList(), skippedSourceIDs = parent.skippedSourceIDs
            )
        }
    }
}
