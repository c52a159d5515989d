/*
 * Runs child projects one at a time through an injected cut function and publishes each item's
 * status through StateFlows. SliceBatch starts every item as Queued. start() guards against a
 * second run and raises the running flag. run() then marks each child Cutting, followed by Done or
 * Failed, in list order. startSliceBatch uses cutSliceChild as the cut and launches run() only
 * when start() agrees.
 */
package dordarex.desktop.ui

import dordarex.protocol.Project
import dordarex.session.EditingSession
import androidx.compose.runtime.internal.StabilityInferred
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/**
 * "粗剪整条长视频" 的批量状态：一条母带拆出的若干子片段，依次跑 AI 粗剪。
 *
 * 这是纯数据/串行调度——[cut] 由调用方注入。
 *
 * 逐个显式排（连同每条的排队/处理中/完成/报错）。一条失败不停整批，其余照跑，失败条单独给可读原因。
 */
class SliceBatch(
    val parentName: String,
    private val children: List<Project>,
    private val cut: suspend (Project) -> String?,
) {
    /** 单条子片段的进度状态。 */
    sealed class Status {
        data object Queued : Status()
        data object Cutting : Status()
        data object Done : Status()
        data class Failed(val message: String) : Status()
    }

    /** 一条排队/进行中/已完成的子片段；[id] 是 [Project.id]。 */
    data class Item(
        val id: String,
        val title: String,
        val status: Status = Status.Queued,
    ) {
        val isFinished: Boolean
            get() = status is Status.Done || status is Status.Failed
    }

    /**
     * The title comes from sliceTitle of the current version's brief, and falls back to the
     * child's name when there is no current version or brief.
     */
    private val _items = MutableStateFlow(
        children.map { child ->
            Item(
                id = child.id,
                title = child.currentVersion?.brief?.let { Project.sliceTitle(it) } ?: child.name,
            )
        },
    )
    /** 按子片段顺序排的全部条目，随进度原地更新。 */
    val items: StateFlow<List<Item>> = _items.asStateFlow()

    private val _isRunning = MutableStateFlow(false)
    val isRunning: StateFlow<Boolean> = _isRunning.asStateFlow()

    /** 已完成或已报错的条数。 */
    val finishedCount: Int
        get() = _items.value.count { it.isFinished }

    /**
     * This is set once by start() and never reset, so a given batch instance can run at most once.
     */
    private var started = false

    /**
     * 开始跑整批：点亮忙碌态并防止二次开跑。
     * 已开跑 / 空批次 返回 false（不新开）。
     */
    fun start(): Boolean {
        // An empty batch returns false without setting started, so isRunning never turns true.
        if (started || children.isEmpty()) return false
        started = true
        _isRunning.value = true
        return true
    }

    /**
     * 串行跑完整条批——排到的每条依次置 处理中 → 跑 [cut] → 完成/报错，一条报错不中断其余。
     *
     * [CancellationException] 原样上抛且不落「报错」：整批取消要停得干净，
     * 而不是把一串待排的子片段都涂成假的粗剪失败。
     */
    suspend fun run() {
        try {
            children.forEachIndexed { index, child ->
                update(index) { it.copy(status = Status.Cutting) }
                // A null from cut means success. A thrown exception becomes the failure text,
                // using its message or toString() when the message is null.
                val failure = try {
                    cut(child)
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    e.message ?: e.toString()
                }
                update(index) {
                    it.copy(status = if (failure == null) Status.Done else Status.Failed(failure))
                }
            }
        } finally {
            // The finally block clears the busy flag even when cancellation propagates, which
            // leaves unreached items Queued and the current one Cutting.
            _isRunning.value = false
        }
    }

    /**
     * This builds a new list instead of mutating the old one, so the StateFlow emits. For example,
     * index 1 of three items replaces only the middle element.
     */
    private fun update(index: Int, transform: (Item) -> Item) {
        _items.value = _items.value.mapIndexed { i, item ->
            if (i == index) transform(item) else item
        }
    }

    companion object {
        /** 状态格的中文字样。 */
        fun statusText(status: Status): String = when (status) {
            Status.Queued -> "排队"
            Status.Cutting -> "剪辑中…"
            Status.Done -> "完成 · 点开可以改稿导出"
            is Status.Failed -> "失败：${status.message}"
        }
    }
}

/** App 级入口：批量切这组子项目，设为当前批次并在可启动时于 scope 中运行。 */
fun AppEnv.startSliceBatch(parentName: String, children: List<Project>): SliceBatch {
    val batch = SliceBatch(parentName, children) { child ->
        cutSliceChild(session(child))
    }
    activeBatch = batch
    // When start() refuses, as with empty children, the batch still becomes activeBatch but
    // nothing is launched.
    if (batch.start()) scope.launch { batch.run() }
    return batch
}

/** 跑完单个子项目：成功（Ready）返回 null，否则返回失败信息。 */
suspend fun cutSliceChild(session: EditingSession): String? {
    session.start()
    // 等待状态离开 Idle/Perceiving
    val landed = session.state.first { it !is EditingSession.State.Idle && it !is EditingSession.State.Perceiving }
    // Only BriefReady needs approval. Every state is then read from state.value and mapped below.
    if (landed is EditingSession.State.BriefReady) session.approveBrief()
    // Any state other than Ready or Failed yields the fixed fallback message.
    return when (val done = session.state.value) {
        is EditingSession.State.Ready -> null
        is EditingSession.State.Failed -> done.message
        else -> "没有出片"
    }
}
