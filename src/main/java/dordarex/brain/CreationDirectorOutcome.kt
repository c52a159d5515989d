/*
 * A director round ends either with a storyboard plus note and warnings, or with question text for
 * the user.
 */
package dordarex.brain

import dordarex.protocol.Storyboard

// 导演模型一轮的结果：分镜就绪，或向用户提问。
sealed class CreationDirectorOutcome {

    data class StoryboardReady(
        val storyboard: Storyboard,
        val note: String,
        val warnings: List<String>
    ) : CreationDirectorOutcome()

    data class Question(val text: String) : CreationDirectorOutcome()
}
