/*
 * Pairs a scene index with the production stage that scene has reached.
 */
package dordarex.session

data class ProductionProgress(
    val sceneIndex: Int,
    val stage: ProductionStage,
)
