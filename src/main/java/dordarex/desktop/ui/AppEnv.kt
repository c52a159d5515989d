/*
 * Builds the desktop app's shared services once (stores, accounts, transports, perception,
 * renderers) and hands them to editing, creation and footage sessions. Editing sessions live in a
 * SessionRegistry bound to the app-wide scope; when one is created it is started and fed any goal
 * queued for its project. Creation and footage sessions are built fresh on each call and are
 * tracked only while the caller registers them through the open and close methods. Several
 * snapshot maps (exports, queued goals, page work) together with session states feed
 * busyProjectCount, which counts distinct projects with work in flight. The new-project methods
 * build and save a Project with a random UUID, and close cancels the shared scope.
 */
package dordarex.desktop.ui

import dordarex.brain.DirectorProfile
import dordarex.brain.MotionCatalog
import dordarex.brain.TracingTransport
import dordarex.brain.capabilities.CapabilityManifest
import dordarex.brain.clients.ImageClient
import dordarex.brain.clients.SpeechClient
import dordarex.brain.clients.VideoClient
import dordarex.desktop.AppDirs
import dordarex.desktop.platform.ContactSheetPainter
import dordarex.desktop.platform.DpapiSecretStore
import dordarex.desktop.platform.Ffmpeg
import dordarex.desktop.platform.FileAccountStore
import dordarex.desktop.platform.FileBlobStore
import dordarex.desktop.platform.FileCreationDocumentStore
import dordarex.desktop.platform.FileFootageDocumentStore
import dordarex.desktop.platform.FileProjectStore
import dordarex.desktop.platform.MediaInfo
import dordarex.desktop.platform.SherpaTranscriber
import dordarex.desktop.platform.SourcePaths
import dordarex.desktop.platform.TrialKey
import dordarex.desktop.platform.TrialQuotaStore
import dordarex.desktop.platform.WindowsPerception
import dordarex.desktop.platform.WindowsShotDetector
import dordarex.desktop.platform.WindowsTransportFactory
import dordarex.desktop.platform.installTrialIfNeeded
import dordarex.desktop.render.CreationFfmpegComposer
import dordarex.desktop.render.CreationSceneRenderer
import dordarex.desktop.render.FootageFfmpegComposer
import dordarex.protocol.DisplayWidth
import dordarex.protocol.EditPlan
import dordarex.protocol.Project
import dordarex.protocol.Source
import dordarex.protocol.VisualTier
import dordarex.session.AssetDownloader
import dordarex.session.CreationSession
import dordarex.session.EditingSession
import dordarex.session.FootageSession

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateMap

import io.ktor.client.request.get
import io.ktor.client.statement.bodyAsBytes
import io.ktor.http.isSuccess

import java.io.File
import java.time.Instant

import kotlin.uuid.ExperimentalUuidApi
import kotlin.uuid.Uuid

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel

/**
 * 应用级依赖与会话登记；每个项目一个 EditingSession。
 */
@OptIn(ExperimentalUuidApi::class)
class AppEnv {
    val store = FileProjectStore()
    val blobs = FileBlobStore()
    val secrets = DpapiSecretStore()
    /**
     * Property initializers and init blocks run in textual order, so accounts and trialQuota are
     * built before the trial init below reads them; moving that init above them would leave it
     * seeing uninitialized fields.
     */
    val accounts = FileAccountStore(secrets).also { it.migrateIfNeeded() }
    /**
     * On a failed quota write, one trace line is appended with a timestamp, the used count and the
     * error message, falling back to toString when the message is null.
     */
    val trialQuota = TrialQuotaStore(onWriteFailed = { used, e ->
        TracingTransport.record({ line -> AppDirs.traceFile.appendText(line + "\n", Charsets.UTF_8) }, mapOf(
            "at" to Instant.now().toString(),
            "event" to "trialQuota",
            "used" to used,
            "error" to (e.message ?: e.toString()),
        ))
    })
    // 按需装上试用通道。
    init {
        // Passing lambdas leaves it to installTrialIfNeeded whether and when the installed version
        // is read, the key is revealed or an old key is removed.
        installTrialIfNeeded(
            store = accounts,
            installedVersion = { trialQuota.installedVersion },
            markInstalled = { v -> trialQuota.markInstalled(v) },
            key = { TrialKey.reveal() },
            removeKey = { id -> accounts.removeApiKey(id) },
        )
    }

    val sourcePaths = SourcePaths()
    val transcriber = SherpaTranscriber()
    val perception = WindowsPerception(transcriber, sourcePaths)
    /**
     * One factory is shared by every session and by the downloader below, so all HTTP traffic goes
     * through transports.client.
     */
    internal val transports = WindowsTransportFactory(AppDirs.traceFile)
    val profile = DirectorProfile.load()
    val creationDocuments = FileCreationDocumentStore()
    val footageDocuments = FileFootageDocumentStore()
    val shotPerception = WindowsShotDetector(sourcePaths)
    val contactSheets = ContactSheetPainter()
    val footageComposer = FootageFfmpegComposer()
    val creationRenderer = CreationSceneRenderer()
    val creationComposer = CreationFfmpegComposer()
    /** 插画下载复用 transports.client。 */
    val creationDownloader: AssetDownloader = object : AssetDownloader {
        override suspend fun get(url: String): ByteArray {
            val response = transports.client.get(url)
            // Any non-2xx status throws IllegalStateException carrying the numeric code, and the
            // body is read only on success.
            check(response.status.isSuccess()) { "下载图片：HTTP ${response.status.value}" }
            return response.bodyAsBytes()
        }
    }
    /** 环境变量 DORDAREX_TIER 可强制指定档位。 */
    val forcedTier: VisualTier? = parseForcedTier(System.getenv("DORDAREX_TIER"))

    /** 应用级协程；close() 时取消。 */
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    /**
     * keyframePath maps index 3 to "$workDir/keyframes/kf-2.jpg".
     */
    private val sessions = SessionRegistry<EditingSession>(scope) { project ->
        EditingSession(
            project, store, blobs, perception, transports,
            accounts = accounts,
            musicClient = { binding, key -> transports.musicClient(binding, key) },
            profile = profile,
            trialQuota = trialQuota.quota,
            trace = { line ->
                AppDirs.traceFile.appendText(line + "\n", Charsets.UTF_8)
            },
            // index 从 1 起，关键帧文件名从 0 起
            keyframePath = { workDir, index -> "$workDir/keyframes/kf-${index - 1}.jpg" },
        )
    }

    // 会话创建时：启动会话，并消费排队的指令。
    init {
        // The callback is assigned after the registry is built and only runs when a session is
        // created, so the reference to queuedGoals (declared further down) is already initialized
        // by then.
        sessions.onCreate = { project, s ->
            sessions.launch(project.id) { s.start() }
            sessions.launch(project.id) {
                // Runs as its own coroutine alongside start(); queuedGoals.remove both reads and
                // clears this project's entry, so a later read finds nothing left for it.
                consumeQueuedGoal(
                    s.state,
                    { queuedGoals.remove(project.id) },
                    { s.submitGoal(it) },
                )
            }
        }
    }

    /**
     * Unlike activeSession, this goes through the registry's session(), which is backed by the
     * EditingSession factory above.
     */
    fun session(project: Project): EditingSession = sessions.session(project)

    /** 只查已打开的会话，不创建。 */
    fun activeSession(projectID: String): EditingSession? = sessions.peek(projectID)

    /**
     * Job is tied to the registry's entry for projectID inside the app scope, which close()
     * cancels.
     */
    fun launch(projectID: String, block: suspend CoroutineScope.() -> Unit): Job =
        sessions.launch(projectID, block)

    /**
     * Clears the registry entry, export state and queued goal only; page work and open creation or
     * footage sessions are cleared through their own methods.
     */
    fun forget(projectID: String) {
        sessions.remove(projectID)
        exportStates.remove(projectID)
        queuedGoals.remove(projectID)
    }

    // 各项目的导出状态。
    val exportStates: SnapshotStateMap<String, ExportState> = mutableStateMapOf()

    /** 排队等会话创建后提交给导演的指令。 */
    val queuedGoals: SnapshotStateMap<String, String> = mutableStateMapOf()

    /** 当前批次。 */
    var activeBatch: SliceBatch? by mutableStateOf(null)

    // 创作与素材项目各自登记，不进 sessions。
    private val openCreations: SnapshotStateMap<String, CreationSession> = mutableStateMapOf()
    /**
     * Re-opening the same projectID overwrites the previous session entry.
     */
    fun openCreation(projectID: String, session: CreationSession) { openCreations[projectID] = session }
    fun closeCreation(projectID: String) { openCreations.remove(projectID) }

    private val openFootages: SnapshotStateMap<String, FootageSession> = mutableStateMapOf()
    fun openFootage(projectID: String, session: FootageSession) { openFootages[projectID] = session }
    fun closeFootage(projectID: String) { openFootages.remove(projectID) }

    // 页面上正在跑的活，值为项目 ID。
    private val pageWork: SnapshotStateMap<String, String> = mutableStateMapOf() // key = "$projectID#$name"
    /**
     * Keys combine project and job name so one project can hold several named jobs; e.g. ("p1",
     * "export", true) stores "p1#export" → "p1", and the value lets busyProjectCount dedupe by
     * project.
     */
    fun setPageWork(projectID: String, name: String, running: Boolean) {
        val key = "$projectID#$name"
        if (running) pageWork[key] = projectID else pageWork.remove(key)
    }
    /** 清掉该项目的全部页面活。 */
    fun clearPageWork(projectID: String) {
        // Keys are copied into a list by filter before removal, so the map is not changed while
        // its key view is iterated; the trailing "#" keeps "p1" from clearing "p10#x".
        pageWork.keys.filter { it.startsWith("$projectID#") }.forEach { pageWork.remove(it) }
    }

    /** 仍有活在跑的项目数。 */
    fun busyProjectCount(): Int = busyProjects(
        sessionStates = sessions.entries().mapValues { it.value.state.value },
        exportKeys = exportStates.filterValues { it is ExportState.Running }.keys,
        creationStates = openCreations.mapValues { it.value.state.value },
        batchRunning = activeBatch?.isRunning?.value ?: false,
        footageStates = openFootages.mapValues { it.value.state.value },
        pageWorkProjects = pageWork.values.toSet(),
    )

    /**
     * Cancels every coroutine launched through the shared scope, including those started via
     * sessions.launch.
     */
    fun close() { scope.cancel() }

    /**
     * Rebuilt from the current accounts and bindings on every read, so it reflects account changes
     * without caching.
     */
    val manifest: CapabilityManifest get() = CapabilityManifest(accounts.accounts(), accounts.bindings())

    /** 第一个源的第一张关键帧文件。 */
    fun firstKeyframe(project: Project): File? {
        // Returns null when the project has no sources, or when the first source has no transcript
        // or no keyframe.
        val source = project.sources.firstOrNull() ?: return null
        return project.transcripts[source.id]?.keyframes?.firstOrNull()?.imagePath?.let {
            // Resolves to workDirectory/<sourceId>/keyframes/<imagePath>.
            File(File(File(store.workDirectory(project.id), source.id), "keyframes"), it)
        }
    }

    /** 逐个 probe；有一个打不开就整体失败。 */
    suspend fun probeAll(videos: List<File>): List<MediaInfo> =
        videos.map { v ->
            try {
                // Probes run one after another in list order; the first failure aborts the rest.
                Ffmpeg.probe(v.path)
            } catch (e: Exception) {
                // Rethrown with the file name so the caller sees which video failed, keeping the
                // original as cause.
                throw IllegalStateException("《${v.name}》打不开：${e.message}", e)
            }
        }

    /** 每条视频一个 Source（按顺序）；[probed] 为 null 时自己 probe。 */
    suspend fun newProject(videos: List<File>, probed: List<MediaInfo>? = null): Project {
        // An empty selection is rejected before any probing or registration happens.
        require(videos.isNotEmpty()) { "没选到视频文件" }
        // A supplied probed list is paired by index, so it must cover every video in the same
        // order.
        val infos = probed ?: probeAll(videos)
        // Each video is registered with sourcePaths to get its Source id; File.lastModified yields
        // 0 for a missing file, which becomes "1970-01-01T00:00:00Z".
        val sources = videos.mapIndexed { i, v ->
            Source(
                id = sourcePaths.register(v),
                displayName = v.name,
                modificationDate = Instant.ofEpochMilli(v.lastModified()).toString(),
                duration = infos[i].duration,
            )
        }
        val project = Project(
            id = Uuid.random().toString(),
            name = projectName(videos),
            createdAt = Instant.now().toString(),
            sources = sources,
            transcripts = emptyMap(),
            emptyList(),
            null,
            emptyList(),
        )
        // Saved before returning, so the store already holds the project when a session is later
        // requested for it.
        store.save(project)
        return project
    }

    /** 由一句想法新建创作项目。 */
    fun newCreationProject(idea: String): Project {
        // The trimmed idea is kept verbatim as creationIdea, while the name collapses whitespace
        // runs to one space before truncating to 12 width units, e.g. "a  \n b" → "a b".
        val clean = idea.trim()
        // A blank or whitespace-only idea fails here, before any project is created or saved.
        require(clean.isNotEmpty()) { "想法不能是空的" }
        val project = Project(
            id = Uuid.random().toString(),
            name = DisplayWidth.truncate(clean.replace(Regex("\\s+"), " "), 12.0),
            createdAt = Instant.now().toString(),
            sources = emptyList(),
            transcripts = emptyMap(),
            emptyList(),
            null,
            emptyList(),
            kind = "creation",
            creationIdea = clean,
        )
        store.save(project)
        return project
    }

    /**
     * A new CreationSession is built on every call and is not registered; callers track it with
     * openCreation and closeCreation.
     */
    fun creationSession(project: Project): CreationSession = CreationSession(
        project = project,
        store = store,
        documents = creationDocuments,
        blobs = blobs,
        renderer = creationRenderer,
        download = creationDownloader,
        transports = transports,
        accounts = accounts,
        videoClient = { binding, key -> VideoClient(transports.client, binding.spec, key, binding.model) },
        imageClient = { binding, key -> ImageClient(transports.client, binding.spec, key, binding.model) },
        speechClient = { binding, key -> SpeechClient(transports.client, binding.spec, key) },
        motionCatalog = runCatching { MotionCatalog.promptText() }.getOrDefault(""),
        forcedTier = forcedTier,
        trialQuota = trialQuota.quota,
        trace = { AppDirs.traceFile.appendText(it + "\n", Charsets.UTF_8) },
    )

    /** 新建素材项目；[probed] 为 null 时自己 probe。 */
    suspend fun newFootageProject(videos: List<File>, probed: List<MediaInfo>? = null): Project {
        require(videos.isNotEmpty()) { "没选到视频文件" }
        // Same pairing rule as newProject: probed entries line up with videos by index.
        val infos = probed ?: probeAll(videos)
        val sources = videos.mapIndexed { i, v ->
            Source(
                id = sourcePaths.register(v),
                displayName = v.name,
                modificationDate = Instant.ofEpochMilli(v.lastModified()).toString(),
                duration = infos[i].duration,
            )
        }
        val project = Project(
            id = Uuid.random().toString(),
            name = projectName(videos),
            createdAt = Instant.now().toString(),
            sources = sources,
            transcripts = emptyMap(),
            emptyList(),
            null,
            emptyList(),
            kind = "footage",
        )
        // Identical to newProject except kind is "footage", which tells the two project types
        // apart.
        store.save(project)
        return project
    }

    /**
     * Built fresh on each call, like creationSession; openFootage and closeFootage track it for
     * busy counting.
     */
    fun footageSession(project: Project): FootageSession = FootageSession(
        project = project,
        store = store,
        documents = footageDocuments,
        blobs = blobs,
        perception = perception,
        shotPerception = shotPerception,
        sheetBuilder = contactSheets,
        transports = transports,
        accounts = accounts,
        musicClient = { binding, key -> transports.musicClient(binding, key) },
        // 有账户提供配乐就用 AI 配乐；没有或生成失败时用内置曲库。
        aiMusic = { true },
        trialQuota = trialQuota.quota,
        trace = { AppDirs.traceFile.appendText(it + "\n", Charsets.UTF_8) },
    )

    /** 项目画幅：先看自身偏好，再看母项目的，默认 "source"。 */
    fun aspectOf(project: Project): String =
        UiPrefs.aspect(project.id) ?: project.parentID?.let { UiPrefs.aspect(it) } ?: "source"

    /**
     * Returns the same plan instance when the aspect already matches; e.g. with no preference on
     * the project or its parent, the aspect is "source".
     */
    fun withAspect(project: Project, plan: EditPlan): EditPlan {
        val a = aspectOf(project)
        return if (a == plan.aspect) plan else plan.copy(aspect = a)
    }

    /** 导演模型已配置且账号有 API key。 */
    val hasDirectorModel: Boolean get() = manifest.director
        ?.takeIf { it.config.model.isNotEmpty() }
        ?.let { accounts.apiKey(it.accountID).isNullOrBlank().not() }
        ?: false
}

/** 环境变量 DORDAREX_TIER 的取值（video / image / typography，不分大小写）→ 档位；其余为 null。 */
fun parseForcedTier(value: String?): VisualTier? = when (value?.trim()?.lowercase()) {
    "video" -> VisualTier.VIDEO
    "image" -> VisualTier.IMAGE
    "typography" -> VisualTier.TYPOGRAPHY
    else -> null
}

/**
 * 仍有活在跑的项目数：会话在听/想/剪、创作在想/生成、素材在看/想/剪、正在导出或页面上有活，
 * 同一项目只算一次；切片批次在跑时至少算一个。
 */
fun busyProjects(
    sessionStates: Map<String, EditingSession.State>,
    exportKeys: Set<String>,
    creationStates: Map<String, CreationSession.State>,
    batchRunning: Boolean,
    footageStates: Map<String, FootageSession.State>,
    pageWorkProjects: Set<String>,
): Int {
    // A set, so a project busy in several categories (session, export, page work) is counted once.
    val busy = mutableSetOf<String>()
    // Perceiving is matched by type because it is a class with data, while the other states are
    // compared as single objects.
    sessionStates.forEach { (id, s) ->
        if (s is EditingSession.State.Perceiving || s == EditingSession.State.Thinking ||
            s == EditingSession.State.Planning) busy += id
    }
    creationStates.forEach { (id, s) ->
        if (s == CreationSession.State.Thinking || s == CreationSession.State.Producing) busy += id
    }
    footageStates.forEach { (id, s) ->
        if (s is FootageSession.State.Perceiving || s == FootageSession.State.Diagnosing ||
            s == FootageSession.State.Thinking || s == FootageSession.State.Planning) busy += id
    }
    // Export keys and page-work values are both project ids, so they merge with session ids in the
    // same set.
    busy += exportKeys
    busy += pageWorkProjects
    // A running batch is not tied to a project id, so it forces at least 1: {} → 1, {p1} → 1, {p1,
    // p2} → 2.
    return if (batchRunning) maxOf(busy.size, 1) else busy.size
}

/** 按所选视频起项目名：第一条的文件名（截到 12 个宽度单位），多条时注明共几段。 */
fun projectName(videos: List<File>): String {
    // first() throws on an empty list, so callers must check non-emptiness first, as the
    // new-project methods do.
    val first = DisplayWidth.truncate(videos.first().nameWithoutExtension, 12.0)
    // With three videos where the first is "clip.mp4", the name is "clip 等 3 段".
    return if (videos.size > 1) "$first 等 ${videos.size} 段" else first
}
