/*
 * Renders stills, text cards and source clips into files at paths the caller gives.
 */
package dordarex.session

import dordarex.protocol.StoryboardScene

/// 把静图、文字卡和片源渲染成这个工程统一规格的片段。
interface SceneRenderer {
    val canvas: String

    /// 静图推推扫扫成 seconds 秒。
    suspend fun kenBurns(imagePath: String, seconds: Double, zoomIn: Boolean, outputPath: String)

    /// 纯文字卡。
    suspend fun textCard(scene: StoryboardScene, style: String, seconds: Double, outputPath: String)

    /// 把片源规整到 canvas 的规格。
    suspend fun normalizeClip(inputPath: String, outputPath: String)

    /**
     * A null result means no duration was obtained.
     */
    suspend fun durationSeconds(path: String): Double?
}
