/*
 * Hashes bytes with SHA-256 into lowercase hex. The default length of 64 keeps the whole digest,
 * which is 32 bytes at two characters each.
 */
package dordarex.protocol

import java.security.MessageDigest

object Sha256 {
    /** Lowercase hex SHA-256 of [bytes], cut to its first [length] characters. */
    fun hex(bytes: ByteArray, length: Int = 64): String =
        MessageDigest.getInstance("SHA-256").digest(bytes)
            .joinToString("") { "%02x".format(it) }.take(length)
}
