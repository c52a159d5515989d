/*
 * Builds a key by hashing the given parts joined with the unit separator character.
 */
package dordarex.protocol

object AssetKey {
    fun make(vararg parts: String): String =
        Sha256.hex(parts.joinToString("\u001F").encodeToByteArray(), 12)
}
