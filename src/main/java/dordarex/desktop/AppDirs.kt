package dordarex.desktop

import java.io.File

/**
 * 应用的本地路径布局。
 *
 * projects、work、creation、footage、secrets 在 `%APPDATA%\AICut\` 下；
 * models 在 `%LOCALAPPDATA%\AICut\models\`（没有该变量时退回 [appData]）；
 * exports 和模型日志在用户文档的 `Documents/DordaRex` 下。
 * 各子目录在取用时自动创建。
 */
object AppDirs {
    /**
     * Without APPDATA the root falls back to the home directory.
     */
    val appData: File =
        File(System.getenv("APPDATA") ?: System.getProperty("user.home"), "DordaRex")

    /** `%LOCALAPPDATA%\AICut`；没有该环境变量时落在 [appData] 下。 */
    val localData: File =
        File(System.getenv("LOCALAPPDATA") ?: appData.path, "DordaRex")

    /** 用户文档下的 DordaRex 目录。 */
    val documents: File = File(System.getProperty("user.home"), "Documents/DordaRex")

    /**
     * Each read calls mkdirs; an existing directory is left as is.
     */
    val projects: File get() = File(appData, "projects").apply { mkdirs() }
    val work: File get() = File(appData, "work").apply { mkdirs() }

    /** 创作阶段产物。 */
    val creation: File get() = File(appData, "creation").apply { mkdirs() }

    /** 素材缓存。 */
    val footage: File get() = File(appData, "footage").apply { mkdirs() }

    /** LLM 账号等密钥。 */
    val secrets: File get() = File(appData, "secrets").apply { mkdirs() }

    /** Whisper 等大模型文件。 */
    val models: File get() = File(localData, "models").apply { mkdirs() }

    val exports: File get() = File(documents, "导出").apply { mkdirs() }

    /**
     * 模型调用日志的默认路径。
     *
     * 放在用户文档区，方便用户找到；不放进 [exports]，那里只放交付物。
     */
    val traceFile: File get() = documents.apply { mkdirs() }.resolve("模型日志.jsonl")
}
