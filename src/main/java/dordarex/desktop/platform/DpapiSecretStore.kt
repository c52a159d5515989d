/*
 * Keeps each named secret in its own file under dir. On Windows it encrypts with DPAPI via JNA,
 * and elsewhere it only Base64-encodes. get reverses whatever set wrote on the same platform.
 */
package dordarex.desktop.platform

import dordarex.desktop.AppDirs
import dordarex.session.SecretStore
import com.sun.jna.Platform
import com.sun.jna.platform.win32.Crypt32Util
import java.io.File
import kotlin.io.encoding.Base64

/**
 * JVM SecretStore 实现：密钥 → <dir>/<name>.bin（名字中非字母数字和 '.' 的字符替换为 '_'）。
 * Windows 用 DPAPI(JNA Crypt32Util)本机绑定加密；其它平台仅 Base64 编码存储。
 */
class DpapiSecretStore(private val dir: File = AppDirs.secrets) : SecretStore {

    companion object {
        const val legacyApiKeyName = "llm.apiKey"
    }

    private fun file(name: String): File {
        // Characters other than letters, digits and '.' become '_', so "a/b" and "a:b" share the
        // file a_b.bin.
        val safe = name.map { if (it.isLetterOrDigit() || it == '.') it else '_' }.joinToString("")
        return File(dir, "$safe.bin")
    }

    override fun get(name: String): String? {
        val f = file(name)
        if (!f.isFile) return null
        // A missing file, a decryption failure or bad Base64 all give null rather than an
        // exception.
        return runCatching {
            val bytes = f.readBytes()
            val plain = if (Platform.isWindows()) Crypt32Util.cryptUnprotectData(bytes)
            else Base64.decode(bytes.decodeToString())
            plain.decodeToString()
        }.getOrNull()
    }

    override fun set(name: String, value: String) {
        val plain = value.encodeToByteArray()
        val bytes = if (Platform.isWindows()) Crypt32Util.cryptProtectData(plain)
        else Base64.encode(plain).encodeToByteArray()
        // Creates the directory on the first write and overwrites any existing file.
        dir.mkdirs()
        file(name).writeBytes(bytes)
    }

    override fun remove(name: String) {
        file(name).delete()
    }
}
