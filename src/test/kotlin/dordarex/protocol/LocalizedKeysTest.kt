/*
 * Checks that LocalizedKeys.extract collects localized("…") keys from Kotlin source text, skipping
 * commented-out calls, and files keys holding a $ template under templated.
 */
package dordarex.protocol

import kotlin.test.Test
import kotlin.test.assertEquals

class LocalizedKeysTest {
    @Test
    fun `calls in comments are ignored, even after a character literal holding a quote`() {
        val source = """
            val q = '"'
            // localized("在注释里")
            val t = localized("保存")
            /* localized("块注释") */
            val n = localized("第 ${'$'}count 条")
        """.trimIndent()
        val scan = LocalizedKeys.extract(source)
        assertEquals(setOf("保存"), scan.keys)
        assertEquals(setOf("第 \$count 条"), scan.templated)
    }
}
