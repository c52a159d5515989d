/*
 * Loops taking one plan at a time from the shared pending list, rendering its visual and storing
 * the result, and returns when nothing can be taken. The shared collections are only touched while
 * holding the lock, and the lock is not held during the slow producer.visual call.
 */
package dordarex.session

import dordarex.protocol.SceneAsset
import dordarex.protocol.Storyboard
import dordarex.protocol.VisualTier

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/// 一个出图员。反复领活儿，直到没有可领的为止。
internal class PlanWorker(
    private val lock: Mutex,
    private val producer: SceneProducer,
    private val storyboard: Storyboard,
    private val tier: VisualTier,
    private val progress: (ProductionProgress) -> Unit,
    private val pending: MutableList<SceneProducer.Plan>,
    private val inFlightPrompts: MutableSet<String>,
    private val scenes: MutableMap<String, SceneAsset>,
    private val results: MutableMap<Int, Triple<String, SceneAsset, List<String>>>,
    private val onAsset: (ProducedAsset) -> Unit,
) {
    suspend fun run() {
        while (true) {
            // 捡一个当前没人画的。
            val job: Pair<SceneProducer.Plan, Map<String, SceneAsset>>? =
                lock.withLock {
                    val idx = pending.indexOfFirst { it.scene.visualPrompt !in inFlightPrompts }
                    if (idx < 0) {
                        null
                    } else {
                        val plan = pending.removeAt(idx)
                        inFlightPrompts.add(plan.scene.visualPrompt)
                        // Giving the render a copy of scenes lets it read them without holding the
                        // lock.
                        plan to scenes.toMap()
                    }
                }
            // Returning here can leave plans whose prompt is still being rendered. The worker
            // rendering that prompt takes them on its next pass.
            val (plan, snapshot) = job ?: return

            val (hash, asset, videoRoutes) =
                producer.visual(plan.scene, plan.index, plan.seconds, storyboard.style, tier, snapshot, progress)

            lock.withLock {
                inFlightPrompts.remove(plan.scene.visualPrompt)
                results[plan.index] = Triple(hash, asset, videoRoutes)
                // 新图才报给外头去落盘。画的时候别人已经画好落了，就不重发。
                if (scenes[hash] == null) onAsset(ProducedAsset.Scene(asset))
                scenes[hash] = asset
                progress(ProductionProgress(plan.index, ProductionStage.DONE))
            }
        }
    }
}
