@file:JvmName("CopyKt")

package dordarex.protocol

/** Localized copy for the Chinese [key]; the key itself when the panel language is Chinese or it has no entry. */
fun localized(key: String): String = Copy.lookup(key) ?: key

/** Localized format copy for the Chinese [key], with [args] substituted by [Copy.format]. */
fun localized(key: String, vararg args: Any?): String = Copy.format(Copy.lookup(key) ?: key, args)
