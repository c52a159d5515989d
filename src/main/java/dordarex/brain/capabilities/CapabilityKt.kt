@file:JvmName("CapabilityKt")

package dordarex.brain.capabilities

import kotlin.time.Clock

/** 返回当前时刻的 ISO-8601 字符串。 */
fun nowISO(): String = Clock.System.now().toString()
