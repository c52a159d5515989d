// DordaRex stand-in server — NOT the real vendors' services. One small HTTP/HTTPS server (JDK
// com.sun.net.httpserver) answering exactly the calls DordaRex's own clients make, every answer computed from the
// request (no canned replies):
//   POST …/chat/completions (StubChat.kt)          GET …/models (Ark shape, from VendorCatalog's models)
//   POST …/images/generations → plain-colour JPEG of the requested size, colour from the prompt, behind data[0].url
//   POST/GET …/contents/generations/tasks[/{id}] → an FFmpeg MP4 with the requested ratio/duration/resolution
//   POST …/tts/unidirectional → espeak-ng speech converted to MP3 by FFmpeg, base64 `data` lines
//   POST …/music_generation → FFmpeg-synthesised MP3 (length from "N秒" in the prompt, else 30 s), MiniMax shape
//   GET /update/manifest.json[?version=V] and the package it names (SHA-256 matches; V defaults to 1.7.1)
//   GET …/releases/download/<tag>/<name>.tar.bz2 (or .onnx) → placeholder speech models in ModelPaths' layout
// Keys: a key is accepted when it is listed in the environment variable DORDAREX_STUB_KEYS (comma-separated), or,
// when that variable is unset, when it starts with "sk-local". Any other key is answered 401. The trial vendors'
// hosts are never mapped, and a request naming one is refused (421).
// Start: stubs/server/run [DIR] [HTTP_PORT] [TLS_PORT] — writes DIR/hosts and DIR/cacerts and prints the JVM options.
package dordarex.stubs.server

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsExchange
import com.sun.net.httpserver.HttpsServer
import dordarex.brain.capabilities.Capability
import dordarex.brain.capabilities.TrialAccount
import dordarex.brain.capabilities.VendorCatalog
import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URI
import java.security.KeyStore
import java.security.MessageDigest
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicLong
import java.util.jar.JarOutputStream
import java.util.jar.Manifest
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import javax.imageio.ImageIO
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject
import org.apache.commons.compress.archivers.tar.TarArchiveEntry
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream
import org.apache.commons.compress.compressors.bzip2.BZip2CompressorOutputStream

class StubServer(private val accepts: (String) -> Boolean = keyRule()) {
    private val files = ConcurrentHashMap<String, Pair<String, ByteArray>>()
    private val tasks = ConcurrentHashMap<String, JsonObject>()
    private val packages = ConcurrentHashMap<String, Pair<ByteArray, ByteArray>>()
    private val counter = AtomicLong()
    private val pool = Executors.newCachedThreadPool()
    private val servers = mutableListOf<HttpServer>()

    /** Listens on 127.0.0.1:[port] (0 = any free port), plain http; returns the port. */
    fun listen(port: Int): Int = start(HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0))

    /** Listens on 127.0.0.1:[port] with TLS, using the key in the PKCS12 [keyStore]. */
    fun listenTls(port: Int, keyStore: File, password: CharArray): Int {
        val ks = KeyStore.getInstance("PKCS12").apply { keyStore.inputStream().use { load(it, password) } }
        val ssl = SSLContext.getInstance("TLS").apply {
            init(KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(ks, password) }.keyManagers, null, null)
        }
        return start(HttpsServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0).apply { httpsConfigurator = HttpsConfigurator(ssl) })
    }

    private fun start(s: HttpServer): Int {
        s.createContext("/") { ex -> try { handle(ex) } finally { ex.close() } }
        s.executor = pool; s.start(); servers += s
        return s.address.port
    }

    fun stop() { servers.forEach { it.stop(0) }; pool.shutdownNow() }

    private fun handle(ex: HttpExchange) = try {
        val path = ex.requestURI.path
        val host = ex.requestHeaders.getFirst("Host").orEmpty().substringBefore(':')
        val key = ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")?.trim() ?: ex.requestHeaders.getFirst("X-Api-Key")
        val body = ex.requestBody.readBytes()
        // A body that is not a JSON object is treated as an empty object and the request goes on,
        // whereas the OpenAI API answers malformed JSON with a 400 error.
        val req = runCatching { Json.parseToJsonElement(body.decodeToString()) as? JsonObject }.getOrNull() ?: JsonObject(emptyMap())
        when {
            host in trialHosts -> error(ex, 421, "this stand-in never answers for the trial vendor")
            path.startsWith("/files/") -> files[path.removePrefix("/files/")]?.let { send(ex, 200, it.second, it.first) } ?: error(ex, 404, "no such file")
            path.startsWith("/update/") -> update(ex, path.removePrefix("/update/"))
            "/releases/download/" in path -> model(ex, path.substringAfter("/releases/download/"))
            key == null || !accepts(key) -> send(ex, 401, buildJsonObject {
                putJsonObject("error") { put("code", "invalid_api_key"); put("message", "Incorrect API key provided") }
                putJsonObject("base_resp") { put("status_code", 1004); put("status_msg", "invalid api key") }
            }.toString().toByteArray())
            path.endsWith("/chat/completions") -> StubChat.handle(ex, req)
            path.endsWith("/models") -> models(ex, host, path.removeSuffix("/models"))
            path.endsWith("/images/generations") -> image(ex, req)
            "/contents/generations/tasks" in path -> video(ex, req, path.substringAfter("/contents/generations/tasks").trim('/'))
            path.endsWith("/tts/unidirectional") -> speech(ex, req)
            path.endsWith("/music_generation") -> music(ex, req)
            else -> error(ex, 404, "no such endpoint: $path")
        }
    } catch (e: Exception) {
        runCatching { error(ex, 500, e.toString()) }
    }

    private fun base(ex: HttpExchange) = (if (ex is HttpsExchange) "https://" else "http://") +
        (ex.requestHeaders.getFirst("Host") ?: "127.0.0.1:${ex.localAddress.port}")

    private fun store(ex: HttpExchange, ext: String, type: String, bytes: ByteArray): String {
        val id = "${System.currentTimeMillis().toString(36)}${counter.incrementAndGet()}.$ext"
        files[id] = type to bytes
        return base(ex) + "/files/" + id
    }

    private fun str(o: JsonElement?, vararg path: String): String? =
        path.fold(o) { a, k -> (a as? JsonObject)?.get(k) }?.let { (it as? JsonPrimitive)?.contentOrNull }

    private fun image(ex: HttpExchange, req: JsonObject) {
        val prompt = str(req, "prompt").orEmpty()
        val size = str(req, "size").orEmpty()
        val (w, h) = Regex("(\\d+)\\s*[x×*]\\s*(\\d+)").find(size)?.destructured?.let { (a, b) -> a.toInt() to b.toInt() }
            ?: (Regex("(\\d)K", RegexOption.IGNORE_CASE).find(size)?.groupValues?.get(1)?.toInt()?.times(1024) ?: 1024).let { it to it }
        val img = BufferedImage(w, h, BufferedImage.TYPE_INT_RGB)
        img.createGraphics().apply { color = Color(colour(prompt)); fillRect(0, 0, w, h); dispose() }
        val jpg = ByteArrayOutputStream().also { ImageIO.write(img, "jpg", it) }.toByteArray()
        send(ex, 200, buildJsonObject {
            put("model", str(req, "model")); put("created", System.currentTimeMillis() / 1000)
            putJsonArray("data") { add(buildJsonObject { put("url", store(ex, "jpg", "image/jpeg", jpg)); put("size", "${w}x$h") }) }
            putJsonObject("usage") { put("generated_images", 1) }
        }.toString().toByteArray())
    }

    private fun video(ex: HttpExchange, req: JsonObject, id: String) {
        if (ex.requestMethod == "GET") {
            if (id.isNotEmpty()) return tasks[id]?.let { send(ex, 200, it.toString().toByteArray()) } ?: error(ex, 404, "task $id not found")
            val n = ex.requestURI.query.orEmpty().let { Regex("page_size=(\\d+)").find(it)?.groupValues?.get(1)?.toInt() } ?: 10
            return send(ex, 200, buildJsonObject {
                put("items", JsonArray(tasks.values.sortedByDescending { it["created_at"].toString() }.take(n))); put("total", tasks.size)
            }.toString().toByteArray())
        }
        val text = (req["content"] as? JsonArray).orEmpty().mapNotNull { str(it, "text") }.joinToString(" ")
        fun flag(f: String) = Regex("--$f\\s+(\\S+)").find(text)?.groupValues?.get(1)
        val seconds = flag("dur")?.toIntOrNull() ?: flag("duration")?.toIntOrNull() ?: 5
        val p = flag("resolution")?.removeSuffix("p")?.toIntOrNull() ?: 720
        val (a, b) = flag("ratio")?.split(':')?.mapNotNull { it.toIntOrNull() }?.takeIf { it.size == 2 } ?: listOf(16, 9)
        val even = { x: Double -> (x / 2).toInt() * 2 }
        val (w, h) = if (a >= b) even(p * a.toDouble() / b) to p else p to even(p * b.toDouble() / a)
        val taskID = "cgt-${System.currentTimeMillis()}-${counter.incrementAndGet()}"
        val now = System.currentTimeMillis() / 1000
        fun task(status: String, extra: JsonObject.() -> JsonObject = { this }) = JsonObject(buildJsonObject {
            put("id", taskID); put("model", str(req, "model")); put("status", status); put("created_at", now)
            put("updated_at", System.currentTimeMillis() / 1000); put("ratio", "$a:$b"); put("duration", seconds); put("resolution", "${p}p")
        }.extra())
        tasks[taskID] = task("queued")
        pool.execute {
            tasks[taskID] = task("running")
            tasks[taskID] = try {
                val tmp = File.createTempFile("stub-video", ".mp4")
                try {
                    run(listOf("ffmpeg", "-v", "error", "-y", "-f", "lavfi", "-i", "color=c=0x%06x:s=${w}x$h:r=24:d=$seconds".format(colour(text)),
                        "-f", "lavfi", "-i", "anoisesrc=d=$seconds:a=0.02", "-c:v", "libx264", "-preset", "ultrafast", "-pix_fmt", "yuv420p",
                        "-c:a", "aac", "-shortest", "-movflags", "+faststart", tmp.path))
                    val url = store(ex, "mp4", "video/mp4", tmp.readBytes())
                    task("succeeded") { JsonObject(this + ("content" to buildJsonObject { put("video_url", url) })) }
                } finally { tmp.delete() }
            } catch (e: Exception) {
                task("failed") { JsonObject(this + ("error" to buildJsonObject { put("code", "InternalServiceError"); put("message", e.message ?: "$e") })) }
            }
        }
        send(ex, 200, buildJsonObject { put("id", taskID) }.toString().toByteArray())
    }

    private fun speech(ex: HttpExchange, req: JsonObject) {
        val text = str(req, "req_params", "text").orEmpty()
        if (text.isBlank()) return send(ex, 400, """{"code":40000001,"message":"text is empty"}""".toByteArray())
        val speaker = str(req, "req_params", "speaker").orEmpty()
        val rate = (req["req_params"] as? JsonObject)?.let { (it["audio_params"] as? JsonObject)?.get("sample_rate")?.jsonPrimitive?.intOrNull } ?: 24000
        val voice = (if (text.any { it.code in 0x4E00..0x9FFF }) "cmn" else "en") +
            (if ("female" in speaker) "+f3" else if ("male" in speaker) "+m3" else "")
        val wav = run(listOf("espeak-ng", "-v", voice, "--stdout", text))
        val mp3 = run(listOf("ffmpeg", "-v", "error", "-i", "pipe:0", "-ar", "$rate", "-ac", "1", "-f", "mp3", "pipe:1"), wav)
        // The real service streams one JSON object a line, audio in base64 `data`, then a closing line without audio.
        val lines = mp3.toList().chunked(16 * 1024).map { buildJsonObject { put("code", 0); put("message", ""); put("data", Base64.getEncoder().encodeToString(it.toByteArray())) } } +
            buildJsonObject { put("code", 20000000); put("message", "OK"); put("data", JsonNull); putJsonObject("usage") { put("text_words", text.length) } }
        send(ex, 200, lines.joinToString("\n", postfix = "\n").toByteArray())
    }

    private fun music(ex: HttpExchange, req: JsonObject) {
        val prompt = str(req, "prompt")
            ?: return send(ex, 200, """{"base_resp":{"status_code":2013,"status_msg":"invalid params, prompt is required"}}""".toByteArray())
        val seconds = Regex("(\\d+)\\s*秒").find(prompt)?.groupValues?.get(1)?.toInt()
            ?: Regex("(\\d+)\\s*分钟").find(prompt)?.groupValues?.get(1)?.toInt()?.times(60) ?: 30
        val setting = req["audio_setting"] as? JsonObject
        val rate = setting?.get("sample_rate")?.jsonPrimitive?.intOrNull ?: 44100
        val bitrate = setting?.get("bitrate")?.jsonPrimitive?.intOrNull ?: 128000
        // A triad whose root comes from the prompt; calm moods get a minor third.
        val root = listOf(196.0, 220.0, 246.9, 261.6, 293.7)[Math.floorMod(prompt.hashCode(), 5)]
        val third = if (listOf("安静", "舒缓", "伤感", "温柔", "抒情", "calm", "sad").any { it in prompt }) 1.1892 else 1.2599
        val tones = listOf(root, root * third, root * 1.4983)
        val mp3 = run(tones.flatMap { listOf("-f", "lavfi", "-i", "sine=f=%.1f:d=%d".format(it, seconds)) }.let {
            listOf("ffmpeg", "-v", "error") + it + listOf("-filter_complex",
                "amix=inputs=3,tremolo=f=2:d=0.4,afade=t=in:d=1,afade=t=out:st=${maxOf(0, seconds - 2)}:d=2,aresample=$rate",
                "-b:a", "$bitrate", "-f", "mp3", "pipe:1")
        })
        val audio = if (str(req, "output_format") == "hex") mp3.joinToString("") { "%02x".format(it) } else store(ex, "mp3", "audio/mpeg", mp3)
        send(ex, 200, buildJsonObject {
            putJsonObject("data") { put("audio", audio); put("status", 2) }
            putJsonObject("extra_info") {
                put("music_duration", seconds * 1000); put("music_sample_rate", rate); put("music_channel", 1); put("bitrate", bitrate); put("music_size", mp3.size)
            }
            put("trace_id", "stub-${counter.incrementAndGet()}")
            putJsonObject("base_resp") { put("status_code", 0); put("status_msg", "success") }
        }.toString().toByteArray())
    }

    /** The models of the vendor whose text base this request's host and path name; for any other base, all of them. */
    private fun models(ex: HttpExchange, host: String, prefix: String) {
        val vendors = VendorCatalog.all.filter { v -> v.textBaseURL?.let { URI(it).host !in trialHosts } ?: false }
        val mine = vendors.filter { v -> URI(v.textBaseURL!!).let { it.host == host && it.path.trimEnd('/') == prefix.trimEnd('/') } }.ifEmpty { vendors }
        val entries = mine.flatMap { v ->
            v.suggestedModels.map { Triple(it.id, Capability.TEXT, it.vision) } +
                v.services.filterKeys { it == Capability.IMAGE || it == Capability.VIDEO }.map { (c, s) -> Triple(s.defaultModel, c, false) }
        }.distinctBy { it.first }
        send(ex, 200, buildJsonObject {
            put("object", "list")
            put("data", JsonArray(entries.map { (id, cap, vision) ->
                val version = Regex("-(\\d{6})$").find(id)?.groupValues?.get(1).orEmpty()
                buildJsonObject {
                    put("id", id); put("name", if (version.isEmpty()) id else id.removeSuffix("-$version")); put("version", version)
                    put("status", "Active"); put("object", "model")
                    putJsonArray("task_type") { add(JsonPrimitive(when (cap) { Capability.TEXT -> "TextGeneration"; Capability.IMAGE -> "TextToImage"; else -> "TextToVideo" })) }
                    putJsonObject("modalities") { putJsonArray("input_modalities") { add(JsonPrimitive("text")); if (vision) add(JsonPrimitive("image")) } }
                    if (cap == Capability.TEXT) putJsonObject("features") { putJsonObject("tools") { put("function_calling", true) } }
                }
            }))
        }.toString().toByteArray())
    }

    /** manifest.json (version from ?version=, else one patch above the program's 1.7.0) and the packages it names. */
    private fun update(ex: HttpExchange, name: String) {
        if (name == "manifest.json") {
            val version = ex.requestURI.query.orEmpty().let { Regex("version=([\\w.-]+)").find(it)?.groupValues?.get(1) } ?: "1.7.1"
            val (full, light) = packages.computeIfAbsent(version, ::makePackage)
            return send(ex, 200, buildJsonObject {
                put("version", version); put("url", "${base(ex)}/update/DordaRex-$version.zip"); put("sha256", sha256(full))
                put("notes", "Stand-in package $version (${full.size} bytes)"); put("requiresFullDownload", false)
                putJsonObject("lightweight") { put("url", "${base(ex)}/update/DordaRex-$version-light.zip"); put("sha256", sha256(light)) }
            }.toString().toByteArray())
        }
        val m = Regex("DordaRex-(.+?)(-light)?\\.zip").matchEntire(name) ?: return error(ex, 404, "no such package")
        val (full, light) = packages.computeIfAbsent(m.groupValues[1], ::makePackage)
        send(ex, 200, if (m.groupValues[2].isEmpty()) full else light, "application/zip")
    }

    /** A zip with app/desktopApp-<hash>.jar and (full package only) app/DordaRex.cfg naming it. */
    private fun makePackage(version: String): Pair<ByteArray, ByteArray> {
        val jar = ByteArrayOutputStream().also { bytes ->
            val mf = Manifest().apply { mainAttributes.putValue("Manifest-Version", "1.0"); mainAttributes.putValue("Implementation-Version", version) }
            JarOutputStream(bytes, mf).use { it.putNextEntry(ZipEntry("dordarex/version.txt")); it.write(version.toByteArray()) }
        }.toByteArray()
        val jarName = "desktopApp-${sha256(jar).take(10)}.jar"
        val cfg = "[Application]\napp.mainclass=dordarex.desktop.MainKt\napp.classpath=\$APPDIR\\$jarName\n\n[JavaOptions]\njava-options=-Djpackage.app-version=$version\n"
        fun zip(withCfg: Boolean) = ByteArrayOutputStream().also { bytes ->
            ZipOutputStream(bytes).use { z ->
                z.putNextEntry(ZipEntry("app/$jarName")); z.write(jar)
                if (withCfg) { z.putNextEntry(ZipEntry("app/DordaRex.cfg")); z.write(cfg.toByteArray()) }
            }
        }.toByteArray()
        return zip(true) to zip(false)
    }

    /** Placeholder speech models: ASR archives hold model.int8.onnx + tokens.txt, others model.onnx. */
    private fun model(ex: HttpExchange, tagAndFile: String) {
        val (tag, file) = tagAndFile.split('/', limit = 2).takeIf { it.size == 2 } ?: return error(ex, 404, "no such release file")
        fun placeholder(what: String) = "placeholder $what from the DordaRex stand-in server ($tag); not a real model\n".toByteArray()
        // Release files are served directly with 200, whereas GitHub answers a release download
        // with a redirect to its file storage.
        if (file.endsWith(".onnx")) return send(ex, 200, placeholder(file), "application/octet-stream")
        if (!file.endsWith(".tar.bz2")) return error(ex, 404, "no such release file")
        val dir = file.removeSuffix(".tar.bz2")
        val content = if (tag.startsWith("asr")) listOf("model.int8.onnx" to placeholder("$dir/model.int8.onnx"),
            "tokens.txt" to "<blk> 0\n<s> 1\n</s> 2\n".toByteArray()) else listOf("model.onnx" to placeholder("$dir/model.onnx"))
        val bytes = ByteArrayOutputStream().also { out ->
            TarArchiveOutputStream(BZip2CompressorOutputStream(out)).use { tar ->
                tar.putArchiveEntry(TarArchiveEntry("$dir/")); tar.closeArchiveEntry()
                for ((n, b) in content) {
                    tar.putArchiveEntry(TarArchiveEntry("$dir/$n").apply { size = b.size.toLong() }); tar.write(b); tar.closeArchiveEntry()
                }
            }
        }.toByteArray()
        send(ex, 200, bytes, "application/x-bzip2")
    }

    companion object {
        /** DORDAREX_STUB_KEYS (comma-separated) if set, else any key starting with "sk-local". */
        fun keyRule(): (String) -> Boolean {
            val listed = System.getenv("DORDAREX_STUB_KEYS")?.split(',')?.map { it.trim() }?.filter { it.isNotEmpty() }
            return { key -> listed?.contains(key) ?: key.startsWith("sk-local") }
        }

        /** Hosts of the trial vendors: never mapped, never answered. */
        val trialHosts: Set<String> = listOf(TrialAccount.deepSeek, TrialAccount.agnes)
            .mapNotNull { VendorCatalog.vendor(it.vendorID).textBaseURL?.let { u -> URI(u).host } }.toSet()

        /** The fixed https hosts of VendorCatalog and of the speech-model downloads, minus the trial hosts. */
        val mappedHosts: List<String> get() = (VendorCatalog.all.flatMap { v -> listOfNotNull(v.textBaseURL) + v.services.values.map { it.baseURL } }
            .map { URI(it).host } + "github.com").distinct().filter { it !in trialHosts }

        internal fun send(ex: HttpExchange, code: Int, body: ByteArray, type: String = "application/json; charset=utf-8") {
            ex.responseHeaders.set("Content-Type", type)
            ex.sendResponseHeaders(code, if (body.isEmpty()) -1 else body.size.toLong())
            ex.responseBody.use { it.write(body) }
        }

        private fun error(ex: HttpExchange, code: Int, message: String) =
            send(ex, code, buildJsonObject { putJsonObject("error") { put("code", code.toString()); put("message", message) } }.toString().toByteArray())

        private fun sha256(b: ByteArray) = MessageDigest.getInstance("SHA-256").digest(b).joinToString("") { "%02x".format(it) }

        /** The first colour word in [text] (Chinese or English), else one derived from the text. */
        internal fun colour(text: String): Int {
            val table = listOf("红" to 0xD03030, "橙" to 0xF08020, "黄" to 0xF0D020, "绿" to 0x30A040, "青" to 0x20B0B0, "蓝" to 0x3060D0,
                "紫" to 0x8040C0, "粉" to 0xF090B0, "白" to 0xF4F4F4, "黑" to 0x101010, "灰" to 0x808080, "棕" to 0x8B5A2B, "金" to 0xD4AF37,
                "red" to 0xD03030, "orange" to 0xF08020, "yellow" to 0xF0D020, "green" to 0x30A040, "blue" to 0x3060D0,
                "purple" to 0x8040C0, "pink" to 0xF090B0, "white" to 0xF4F4F4, "black" to 0x101010, "gray" to 0x808080)
            return table.mapNotNull { (w, c) -> text.indexOf(w, ignoreCase = true).takeIf { it >= 0 }?.let { it to c } }.minByOrNull { it.first }?.second
                ?: (text.hashCode() and 0x7F7F7F) + 0x404040
        }

        /** Runs [cmd], feeding [input] to its stdin; returns stdout or throws with the exit code. */
        internal fun run(cmd: List<String>, input: ByteArray? = null): ByteArray {
            val p = ProcessBuilder(cmd).redirectError(ProcessBuilder.Redirect.DISCARD).start()
            val feeder = Thread { p.outputStream.use { o -> input?.let { o.write(it) } } }.apply { start() }
            val out = p.inputStream.readBytes()
            feeder.join()
            val code = p.waitFor()
            check(code == 0) { "${cmd.first()} exited with $code" }
            return out
        }
    }
}

/** Starts the stand-in: args = [DIR] [HTTP_PORT] [TLS_PORT]; writes DIR/hosts, DIR/server.p12, DIR/cacerts. */
fun main(args: Array<String>) {
    val dir = File(args.getOrNull(0) ?: "stub-server").absoluteFile.apply { mkdirs() }
    val httpPort = args.getOrNull(1)?.toInt() ?: 8790
    val tlsPort = args.getOrNull(2)?.toInt() ?: 443
    val hosts = StubServer.mappedHosts
    File(dir, "hosts").writeText((listOf("localhost") + hosts).joinToString("") { "127.0.0.1 $it\n" })
    val pass = "changeit"
    val keyStore = File(dir, "server.p12"); val trust = File(dir, "cacerts")
    if (!keyStore.isFile || !trust.isFile) {
        // Self-signed certificate for every mapped host name, made with the JDK's keytool; the trust store is the
        // JDK's own cacerts plus that certificate.
        val keytool = File(System.getProperty("java.home"), "bin/keytool").path
        keyStore.delete(); trust.delete()
        StubServer.run(listOf(keytool, "-genkeypair", "-alias", "dordarex-stub", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
            "-dname", "CN=DordaRex stand-in", "-ext", "SAN=" + (listOf("localhost") + hosts).joinToString(",") { "dns:$it" } + ",ip:127.0.0.1",
            "-storetype", "PKCS12", "-keystore", keyStore.path, "-storepass", pass, "-keypass", pass))
        val cert = File(dir, "server.cer")
        StubServer.run(listOf(keytool, "-exportcert", "-alias", "dordarex-stub", "-keystore", keyStore.path, "-storepass", pass, "-rfc", "-file", cert.path))
        File(System.getProperty("java.home"), "lib/security/cacerts").takeIf { it.isFile }?.copyTo(trust)
        StubServer.run(listOf(keytool, "-importcert", "-noprompt", "-alias", "dordarex-stub", "-file", cert.path, "-keystore", trust.path, "-storepass", pass))
    }
    val server = StubServer()
    val port = server.listen(httpPort)
    val tls = runCatching { server.listenTls(tlsPort, keyStore, pass.toCharArray()) }
        .onFailure { System.err.println("TLS port $tlsPort not available (${it.message}); the fixed https hosts won't be served") }.getOrNull()
    println("DordaRex stand-in server: http://127.0.0.1:$port" + (tls?.let { ", https on 127.0.0.1:$it" } ?: ""))
    println("Text account base URL: http://127.0.0.1:$port/v1    update manifest: DORDAREX_UPDATE_URL=http://127.0.0.1:$port/update/manifest.json")
    println("JVM options: -Djdk.net.hosts.file=${File(dir, "hosts")} -Djavax.net.ssl.trustStore=$trust -Djavax.net.ssl.trustStorePassword=$pass")
}
