package dordarex.desktop.platform

import dordarex.brain.capabilities.Obfuscation

/**
 * The provisioned trial API key, obfuscated against [salt] (never stored in the
 * clear); [reveal] decodes it into memory.
 */
object TrialKey {
    private val salt = "SALT_PLACEHOLDER".toByteArray()
    private val hidden = "TRIAL_KEY_PLACEHOLDER".toByteArray()

    /**
     * Decodes on every call; nothing is cached.
     */
    fun reveal(): String = Obfuscation.reveal(hidden, salt)
}
