/*
 * Sealed exception type whose one case carries the unexpected tool's name.
 */
package dordarex.brain

sealed class BrainError(message: String) : Exception(message) {
    data class ModelAskedUnexpectedTool(val tool: String) :
        BrainError("模型调用了意料之外的工具：$tool")
}
