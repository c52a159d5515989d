package dordarex.brain.capabilities

/**
 * Single-key XOR "casing" for the cloud api key. NOT encryption — it's trivially reversible with
 * the same salt; it only keeps the bare key from showing up in a plain dump.
 */
object Obfuscation {

    /** XOR [bytes] with [salt] repeated; with the same salt this is its own inverse. */
    fun xor(bytes: ByteArray, salt: ByteArray): ByteArray {
        // An empty salt returns the input array itself, not a copy.
        if (salt.isEmpty()) return bytes
        // The salt repeats by index: with a 3-byte salt, byte 4 is XORed with salt[1].
        return ByteArray(bytes.size) { i -> (bytes[i].toInt() xor salt[i % salt.size].toInt()).toByte() }
    }

    /** Reverse of "XOR with salt" → UTF-8 string. */
    fun reveal(bytes: ByteArray, salt: ByteArray): String = xor(bytes, salt).decodeToString()
}
