/*
 * Turns a Source into a Transcript inside a work directory and reports each PerceptionProgress
 * phase through a callback. Keyframe extraction returns an empty list unless overridden.
 */
package dordarex.session

import dordarex.protocol.Keyframe
import dordarex.protocol.Source
import dordarex.protocol.Transcript

interface PerceptionRunner {
    suspend fun run(
        source: Source,
        workDirectory: String,
        onProgress: (PerceptionProgress) -> Unit
    ): Transcript

    /**
     * 关键帧抽取。默认实现返回空列表。
     */
    suspend fun extractFrames(
        source: Source,
        times: List<Double>,
        directory: String,
    ): List<Keyframe> = emptyList()
}
