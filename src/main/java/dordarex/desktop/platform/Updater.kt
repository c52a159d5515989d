/*
 * Self-update for the installed desktop app: check() downloads and decodes a JSON manifest and
 * compares its version with BuildInfo.version. download() then picks the full or lightweight
 * package, verifies its SHA-256, and unpacks it into update/app beside the install. A lightweight
 * package is layered over a copy of the installed app/, and its launcher config is rewritten. The
 * result is checked for launchability before applyAndRestart() writes a batch script that swaps
 * directories after the process exits. Calls must run in that order, and both download and apply
 * need installRoot() to find a real install.
 */
package dordarex.desktop.platform

import dordarex.desktop.BuildInfo
import java.io.BufferedInputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.security.MessageDigest
import java.util.zip.ZipFile
import kotlin.math.max
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json

/**
 * 应用自己的自动更新：拉清单，下载整包或轻量包（只含变了的 jar），校验后解压到 `update/app/`，
 * 再由 bat 在应用退出后替换安装目录里的 `app/` 并重启。
 */
object Updater {

    const val defaultManifestURL =
        "https://updates.example/manifest.json"

    /** 环境变量 `DORDAREX_UPDATE_URL` 非空时优先，否则用默认地址。 */
    val manifestURL: String
        get() = System.getenv("DORDAREX_UPDATE_URL")
            ?.takeIf { it.isNotBlank() }
            ?: defaultManifestURL

    /**
     * Fields other than version and url have defaults, so manifests that omit them still decode.
     * An empty sha256 means download skips verification.
     */
    @Serializable
    data class Manifest(
        val version: String,
        val url: String,
        val sha256: String = "",
        val notes: String = "",
        /** 本次升级要重新下完整包。 */
        val requiresFullDownload: Boolean = false,
        /** 轻量升级包（只含变了的 jar）。 */
        val lightweight: Lightweight? = null,
    )

    @Serializable
    data class Lightweight(
        val url: String,
        val sha256: String = "",
        /** 本轻量包只能装在此版本及以上的本机上。为空则不限。 */
        val minVersion: String = "",
    )

    val configured: Boolean get() = manifestURL.isNotBlank()

    private val json = Json { ignoreUnknownKeys = true }

    // 本项目自己的 jar 前缀；启动配置里只替换这些 jar 的名字。
    private val oursPrefixes = listOf("protocol-jvm", "brain-jvm", "session-jvm", "desktopApp")

    /**
     * The three results of check(). An older or equal manifest version gives UpToDate.
     */
    sealed class Status {
        data object UpToDate : Status()
        data class Available(val manifest: Manifest) : Status()
        /** 有新版，但清单要求下整包。 */
        data class NeedsFullDownload(val manifest: Manifest) : Status()
    }

    /**
     * 选升级包：轻量包有 url、且本机版本不低于它的 minVersion（为空则不限）时用轻量包，否则用整包。
     * 返回 (url, sha256)。
     */
    internal fun choosePackage(manifest: Manifest, currentVersion: String = BuildInfo.version): Pair<String, String> {
        // The lightweight package wins only when it has a URL and the local version is at least
        // minVersion. For example, with minVersion 1.0.10, local 1.0.12 gets it and local 1.0.9
        // falls back to the full package.
        val light = manifest.lightweight
            ?.takeIf { it.url.isNotBlank() }
            ?.takeIf { it.minVersion.isBlank() || !isNewer(it.minVersion, currentVersion) }
        return if (light != null) light.url to light.sha256 else manifest.url to manifest.sha256
    }


    /** 安装目录：java.home 的上一级，且里面有 app/ 和 DordaRex.exe；从源码运行时为 null。 */
    fun installRoot(): File? {
        // The bundled runtime is expected to sit one level below the install folder, and the
        // layout check rejects any other location.
        val dir = File(System.getProperty("java.home")).parentFile ?: return null
        return dir.takeIf { File(it, "app").isDirectory && File(it, "DordaRex.exe").isFile }
    }

    val canApply: Boolean get() = installRoot() != null

    /** 拉清单，判断要不要更新。 */
    suspend fun check(url: String = manifestURL): Status = withContext(Dispatchers.IO) {
        val text = readText(url)
        val manifest = json.decodeFromString<Manifest>(text)
        // Any network or JSON error propagates to the caller.
        if (!isNewer(manifest.version, BuildInfo.version)) return@withContext Status.UpToDate
        // 清单要求整包时不给 Available。
        if (manifest.requiresFullDownload) Status.NeedsFullDownload(manifest) else Status.Available(manifest)
    }

    /**
     * 下载升级包并解压到 `update/app/`。
     * 返回准备好的目录——真正应用要调 [applyAndRestart]。
     *
     * 有 sha256 的话先校验再解压。校验不通过、包里没有 jar、或启动配置点名的文件缺失时，删掉准备目录并抛错。
     */
    suspend fun download(manifest: Manifest, onProgress: (Double) -> Unit): File = withContext(Dispatchers.IO) {
        val root = installRoot() ?: error("开发模式下不能自我升级（没有 DordaRex.exe 的安装目录）")
        // 有可用的轻量包就走轻量包，否则整包。
        val (archiveUrl, archiveSha) = choosePackage(manifest)
        // The package is treated as lightweight only by comparing URLs, so a lightweight URL equal
        // to the full one is handled as a full package.
        val lightweight = archiveUrl != manifest.url
        // Clearing staging first keeps files from an earlier attempt out of the new app.
        val staging = File(root, "update").apply { deleteRecursively(); mkdirs() }
        val archive = File(staging, "app.zip")
        // The download is scaled to 0–0.9 of the progress range, and the final 1.0 is reported
        // only after everything is verified.
        ModelDownloader.download(archiveUrl, archive, "升级包") { onProgress(it * 0.9) }
        if (archiveSha.isNotBlank()) {
            val actual = sha256(archive)
            if (!actual.equals(archiveSha, ignoreCase = true)) {
                staging.deleteRecursively()
                error("升级包校验不通过（期望 ${archiveSha.take(12)}…，实际 ${actual.take(12)}…），已放弃")
            }
        }
        val newApp = File(staging, "app").apply { mkdirs() }
        // 轻量包：先复制已装的 app/ 打底，再用包里的文件覆盖。
        if (lightweight) File(root, "app").copyRecursively(newApp, overwrite = true)
        unzip(archive, newApp)
        // 轻量包：删掉被新 jar 取代的旧版本 jar，并把启动配置里的 jar 名换成新的。
        if (lightweight) {
            // Superseded jars are removed before merging, so each prefix has exactly one jar left
            // and the merge's firstOrNull picks the new one.
            removeSupersededJars(newApp, archive)
            mergeLauncherConfig(File(root, "app"), newApp)
        }
        archive.delete() // 解压完就删 zip
        // A null listFiles() also fails this check.
        if (newApp.listFiles()?.any { it.name.endsWith(".jar") } != true) {
            staging.deleteRecursively()
            error("升级包内容不对（里面没有 jar），已放弃")
        }
        // 启动配置点名的文件缺了就起不来，这种包不装。
        try {
            verifyLaunchable(newApp)
        } catch (e: Exception) {
            staging.deleteRecursively()
            throw e
        }
        onProgress(1.0)
        staging
    }

    /**
     * 应用升级并重启：起 bat 接手，然后通过 [exitProcess] 退出应用。
     */
    fun applyAndRestart(staging: File, exitProcess: (Int) -> Unit) {
        val root = installRoot() ?: error("开发模式下不能自我升级")
        // The script is written into the install root because it uses its own folder (%~dp0) as
        // ROOT.
        val script = File(root, "dordarex-apply.bat").apply { writeText(applyScript(), Charsets.US_ASCII) }
        // start "" 让 bat 独立运行，应用退出后它继续执行；工作目录设为安装目录。
        ProcessBuilder("cmd", "/c", "start", "", "/min", script.path)
            .directory(root)
            .start()
        // 把退出交给调用方 —— bat 会等应用关了再换目录
        exitProcess(0)
    }

    /** 等应用退出后替换 app 目录、再重启应用的 bat（换行为 CRLF）。 */
    internal fun applyScript(): String = """
@echo off
setlocal
set "ROOT=%~dp0"
for /L %%i in (1,1,30) do (
  tasklist /FI "IMAGENAME eq DordaRex.exe" | find /I "DordaRex.exe" >nul || goto ready
  ping -n 2 127.0.0.1 >nul
)
:ready
if exist "%ROOT%app.old" rmdir /S /Q "%ROOT%app.old"
move "%ROOT%app" "%ROOT%app.old" >nul || goto fail
move "%ROOT%update\app" "%ROOT%app" >nul || goto rollback
rem start the app first, then clean up: a failed cleanup must not block the new version
start "" "%ROOT%DordaRex.exe"
rmdir /S /Q "%ROOT%app.old" >nul 2>&1
rmdir /S /Q "%ROOT%update" >nul 2>&1
goto done
:rollback
move "%ROOT%app.old" "%ROOT%app" >nul
:fail
start "" "%ROOT%DordaRex.exe"
:done
rem delete this script itself, do not leave a bat in the app folder
(goto) 2>nul & del "%~f0"
""".trim().replace("\n", "\r\n")

    /**
     * 检查新包里有 DordaRex.cfg，且其中 app.classpath 点名的文件都在；否则抛错。
     */
    internal fun verifyLaunchable(appDir: File) {
        val cfg = File(appDir, "DordaRex.cfg")
        // The message is in Chinese, like the other user-facing errors.
        check(cfg.isFile) { "升级包里没有 DordaRex.cfg，装上去应用会打不开，已放弃" }
        val missing = cfg.readLines()
            .filter { it.startsWith("app.classpath=") }
            .map { it.substringAfter('=').substringAfterLast('\\').substringAfterLast('/') }
            .filter { it.isNotBlank() && !File(appDir, it).isFile }
        check(missing.isEmpty()) {
            "升级包不完整：启动配置点名要的 ${missing.size} 个文件不在包里（例如 ${missing.first()}），装上去应用会打不开，已放弃"
        }
    }

    /**
     * 轻量包沿用已装的 DordaRex.cfg：把其中 app.classpath 点名的本项目 jar 换成新包里同前缀的 jar 名，
     * 写到新包目录里。
     */
    internal fun mergeLauncherConfig(installedApp: File, newApp: File) {
        // If there is no installed config, no jars, or none with a known prefix, the copied config
        // is left as it was.
        val installedCfg = File(installedApp, "DordaRex.cfg").takeIf { it.isFile } ?: return
        val newJars = newApp.listFiles { f -> f.isFile && f.name.endsWith(".jar") }?.map { it.name } ?: return
        val ours = newJars.filter { name -> oursPrefixes.any { jarPrefix(name) == it } }
        if (ours.isEmpty()) return
        val merged = installedCfg.readLines().joinToString("\n") { line ->
            if (!line.startsWith("app.classpath=")) return@joinToString line
            val jar = line.substringAfterLast('\\').substringAfterLast('/')
            val newJar = ours.firstOrNull { jarPrefix(it) == jarPrefix(jar) } ?: return@joinToString line
            // The old jar name is swapped at the line's end. A line ending in
            // brain-jvm-aaaa1111.jar becomes …brain-jvm-bbbb2222.jar when that is the new jar.
            if (newJar == jar) line else line.removeSuffix(jar) + newJar
        }
        // Lines are rejoined with "\n", whatever separators the installed file used.
        File(newApp, "DordaRex.cfg").writeText(merged)
    }

    // 对包里的每个 jar，删掉目录里同前缀、不同名的 jar，每个前缀只留包里那份。
    internal fun removeSupersededJars(appDir: File, archive: File) {
        val newJars = ZipFile(archive).use { zip ->
            zip.entries().asSequence().map { File(it.name).name }.filter { it.endsWith(".jar") }.toSet()
        }
        val onDisk = appDir.listFiles { f -> f.isFile && f.name.endsWith(".jar") } ?: return
        for (newJar in newJars) {
            val prefix = jarPrefix(newJar)
            // Only top-level jars of appDir are considered.
            onDisk.filter { it.name != newJar && jarPrefix(it.name) == prefix }.forEach { it.delete() }
        }
    }

    /** jar 名的前缀：去掉末尾 hash 段后的部分。没有 '-' 或 '-' 在开头时原样返回。 */
    internal fun jarPrefix(name: String): String {
        val base = name.removeSuffix(".jar")
        val cut = base.lastIndexOf('-')
        if (cut <= 0) return base
        val tail = base.substring(cut + 1)
        // 最后一段全是数字或小写 hex、且至少 8 位才算 hash；否则整个名字当前缀。
        val isHash = tail.all { it.isDigit() || it in 'a'..'f' } && tail.length >= 8
        return if (isHash) base.substring(0, cut) else base
    }

    /** 逐段点分版本号比较，忽略 "v" 前缀：1.0.16 > 1.0.10。 */
    internal fun isNewer(candidate: String, current: String): Boolean {
        val a = parts(candidate); val b = parts(current)
        for (i in 0 until max(a.size, b.size)) {
            val x = a.getOrElse(i) { 0 }; val y = b.getOrElse(i) { 0 }
            // The first differing segment decides. Missing segments count as 0, so 1.2 and 1.2.0
            // are equal and the result is false.
            if (x != y) return x > y
        }
        return false
    }

    /**
     * Segments split on '.' or '-' keep only their leading digits, and segments with none are
     * dropped. For example, "v1.0-rc1" becomes [1, 0].
     */
    private fun parts(v: String) = v.trim().removePrefix("v").split('.', '-').mapNotNull { it.takeWhile(Char::isDigit).toIntOrNull() }

    // 清单也走 ModelDownloader：先下到临时文件，读完即删。
    private fun readText(url: String): String {
        val tmp = File.createTempFile("dordarex-manifest", ".json")
        // The temp file is deleted in finally, even when the download fails.
        try { ModelDownloader.download(url, tmp, "版本信息") { }; return tmp.readText() }
        finally { tmp.delete() }
    }

    /** 分块计算文件的 SHA-256（小写 hex），不把整个文件读进内存。 */
    internal fun sha256(file: File): String {
        val md = MessageDigest.getInstance("SHA-256")
        BufferedInputStream(FileInputStream(file)).use { input ->
            val buf = ByteArray(64 * 1024)
            // A read result of -1 marks end of stream, and only the n bytes actually read are
            // hashed.
            while (true) { val n = input.read(buf); if (n < 0) break; md.update(buf, 0, n) }
        }
        // "%02x" renders each byte, including negative ones, as exactly two lowercase hex digits.
        return md.digest().joinToString("") { "%02x".format(it) }
    }

    /** 解压到 [destination]，去掉条目名的 app/ 前缀。 */
    private fun unzip(archive: File, destination: File) {
        val root = destination.canonicalFile
        ZipFile(archive).use { zip ->
            zip.entries().asSequence().forEach { entry ->
                val name = entry.name.removePrefix("app/").removePrefix("app\\")
                if (name.isBlank()) return@forEach
                val out = File(root, name).canonicalFile
                // 别从条目名写出目的地之外（zip slip）。
                if (out.path != root.path && !out.path.startsWith(root.path + File.separator)) return@forEach
                if (entry.isDirectory) { out.mkdirs() } else {
                    out.parentFile?.mkdirs()
                    zip.getInputStream(entry).use { input ->
                        FileOutputStream(out).use { input.copyTo(it) }
                    }
                }
            }
        }
    }
}
