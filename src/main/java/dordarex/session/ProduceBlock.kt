/*
 * Starts up to SceneProducer.maxConcurrentVisuals PlanWorkers that share one lock, the pending
 * list, the in-flight set, the scene map and the results, then suspends until every worker has
 * returned.
 */
package dordarex.session

import dordarex.protocol.SceneAsset
import dordarex.protocol.Storyboard
import dordarex.protocol.VisualTier

import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex

/// 有界并发出图。两个手在画，但同一条 prompt 同一时刻只进一个手。
internal class ProduceBlock(
    private val plans: List<SceneProducer.Plan>,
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
        coroutineScope {
            // There are never more workers than plans, so an empty plan list launches none and run
            // returns at once.
            repeat(minOf(SceneProducer.maxConcurrentVisuals, plans.size)) {
                launch { PlanWorker(lock, producer, storyboard, tier, progress, pending, inFlightPrompts, scenes, results, onAsset).run() }
            }
        }
    }
}
