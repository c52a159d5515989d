/*
 * Picks how the model may use tools: Auto leaves it free, and Required locks it to one named tool.
 */
package dordarex.brain

/**
 * 工具选择 — `Auto`（模型自决）还是 `Required(name)`（锁单个工具）。
 */
sealed class ToolChoice {
    data object Auto : ToolChoice()
    data class Required(val name: String) : ToolChoice()
}
