/*
 * Reads, writes and deletes string secrets by name.
 */
package dordarex.session

/// 密钥的保管处。
interface SecretStore {
    fun get(name: String): String?
    fun set(name: String, value: String)
    fun remove(name: String)
}
