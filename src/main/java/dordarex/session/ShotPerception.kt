/*
 * Analyzes a source inside a work directory, reporting progress, and returns a ShotAnalysis.
 */
package dordarex.session

import dordarex.protocol.Source

/// 看素材，分析出片长和镜头。
interface ShotPerception {
    suspend fun analyze(
        source: Source,
        workDirectory: String,
        onProgress: (ShotProgress) -> Unit,
    ): ShotAnalysis
}
