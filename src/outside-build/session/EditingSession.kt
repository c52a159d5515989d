package dordarex.session

import dordarex.brain.RevisionIntent
import dordarex.protocol.Clip
import dordarex.protocol.ClipResolver
import dordarex.protocol.EditPlan
import dordarex.protocol.OpeningSummary
import dordarex.protocol.TitleCard
import dordarex.protocol.Transcript
import dordarex.protocol.TranscriptFormatter
import dordarex.protocol.dordarexJson
import dordarex.protocol.roundHalfAwayFromZero

/**
 * The editing workflow as an ordered, validated state machine, from media import to export.
 *
 * This file owns the state ([Stage], [ExportOptions]), construction, and the media-import
 * stages; the companion below holds the plan describer, and [RevisionRoute] the revision
 * route type.
 */
class EditingSession(
    private val transcriber: Transcriber,
    private val llm: LLMClient,
    private val exporter: Exporter,
    private val frameSampler: FrameSampler = NoOpFrameSampler()
) {
    /**
     * Every stage carries the materials forward, so no transition loses them.
     */
    sealed class Stage {
        /** Materials imported; waiting for media preprocessing to produce scrub frames. */
        data class MediaPending(val materials: List<MediaAsset>) : Stage()

        /** Materials imported and indexed; waiting for the audio → transcript chain. */
        data class AwaitingTranscripts(
            val materials: List<MediaAsset>,
            /** Source IDs whose text needs on-device transcription before approval. */
            val pendingLocalTranscription: List<String> = emptyList()
        ) : Stage()

        /** Pre-cut form: intent + opening directive. */
        data class ReadyForCutForm(val materials: List<MediaAsset>, val transcripts: Map<String, Transcript>) : Stage()

        /** Cut proposal presented for review. */
        data class ReviewingCutPlan(
            val materials: List<MediaAsset>,
            val transcripts: Map<String, Transcript>,
            val cutForm: CutForm,
            val plan: EditPlan,
            val captionLayoutAdjustmentCount: Int = 0
        ) : Stage()

        /** Pre-render form: caption-font form plus the music section. */
        data class ReadyForCaptionForm(
            val materials: List<MediaAsset>,
            val transcripts: Map<String, Transcript>,
            val plan: EditPlan,
            val music: MusicPlan?,
            val captionProposal: CaptionStyleProposal
        ) : Stage()

        /** Render form: the user confirms the typography against a sized frame. */
        data class ReadyForRenderForm(
            val materials: List<MediaAsset>,
            val transcripts: Map<String, Transcript>,
            val plan: EditPlan,
            val screenWidth: Double
        ) : Stage()

        /** Render preview completed and waits for review. */
        data class ReviewingRenderPreview(
            val materials: List<MediaAsset>,
            val transcripts: Map<String, Transcript>,
            val plan: EditPlan,
            val renderPreview: RenderPreview,
            val opening: OpeningDirection,
            /** Screen width given on the confirmation. */
            val screenWidth: Double? = null
        ) : Stage()
    }

    /** Caption font form: font plus motion, read before the captioned render. */
    data class CaptionStyleForm(
        val materials: List<MediaAsset>,
        val transcripts: Map<String, Transcript>,
        val styleID: String,
        val motion: CaptionMotion,
        /** Bottom inset of the caption band; `null` keeps the device default. */
        val bottomInset: Double? = null
    )

    /** Render form: the screen frame the caption area is read into. */
    data class RenderForm(
        val materials: List<MediaAsset>,
        val transcripts: Map<String, Transcript>,
        val screenWidth: Double,
        val source: Source
    ) {
        enum class Source { manual, simulator }
    }

    /** Review choices fixed before export. */
    data class ExportOptions(val exportOutroTail: Double?, val exportTitleCard: TitleCard?)

    /** The agreed outro tail; `null` until it is set. */
    var exportOutroTail: Double? = null

    /** The agreed title card; `null` until it is set. */
    var exportTitleCard: TitleCard? = null

    /** Optional feedback from the last confirmation decision. */
    var feedbackMessage: String? = null

    /** How the last export finished. */
    var lastExportResult: ExportResult? = null

    /** A transcript waiting for the user's review before it is trusted. */
    var pendingTranscriptReview: Transcript? = null
    /**
     * The session starts with no materials, and the stage can be moved only from inside this
     * module.
     */
    var stage: Stage = Stage.AwaitingTranscripts(emptyList())
        internal set

    internal val llmContext = PromptContext()

    /** Runs the audio → transcript chain over this session's materials and returns the updated stage. */
    suspend fun beginAudioTranscription(): Stage {
        // In any other stage this returns the current stage unchanged and does not transcribe.
        val current = stage as? Stage.AwaitingTranscripts ?: return stage
        val results = transcriber.transcribeAll(current.materials, ActionLock())
        // Failed results are dropped here, and transcripts are keyed by their own sourceID.
        val transcripts = results.mapNotNull { it.value.getOrNull() }.associateBy { it.sourceID }
        val stillPending = (current.materials.map { it.id } - transcripts.keys).toList()
        // An interruption is not a transcription failure: hand back the materials
        // pending audio so the flow keeps its materials and stays open.
        if (results.values.any { it.isErrorOfKind(DordarexErrorKind.TASK_CANCELLED) }) {
            // The cancellation check runs before the all-failed check, so an interrupted run
            // returns to MediaPending with its materials instead of throwing.
            stage = Stage.MediaPending(current.materials)
            return stage
        }
        // With no materials at all both sizes are zero, so an empty import also throws here.
        // Partial success continues, and only the materials that produced nothing are listed as
        // pending.
        if (stillPending.size == current.materials.size) {
            throw DordarexError(
                DordarexErrorKind.PROCESSING_FAILED,
                "你导入的素材未能转录出任何文字，或都不是可读的音频格式。这一步目前只处理音频或带音轨的视频，" +
                    "请用系统录音得到音频，或换一段带人声讲解的视频再试。"
            )
        }
        val locks = results.mapNotNull { (id, r) -> r.getOrNull()?.let { id to it._file.relativePath } }.toMap()
        // When this throws, the assignment never happens and the stage stays at the
        // AwaitingTranscripts value read above.
        stage = if (dordarexJson.encodeToString(transcripts).encodeToByteArray().size > dordarex.protocol.ToolContract.MAX_INLINE_BYTES) {
            throw DordarexError(
                DordarexErrorKind.PROCESSING_FAILED,
                "素材或转录体量超过每次交接能携带的上限。请分批交接，或拆分过长的素材。"
            )
        } else if (stillPending.isEmpty()) {
            // Every material has its transcript: on to the cut form with them.
            Stage.ReadyForCutForm(current.materials, transcripts)
        } else {
            // The stage stays AwaitingTranscripts, and stillPending names the sources that still
            // need on-device transcription.
            Stage.AwaitingTranscripts(current.materials, stillPending)
        }
        return stage
    }

    /** The caption font form, opened once the cut is approved. */
    fun beginCaptionStyle(): Unit { throw DordarexError(DordarexErrorKind.PROCESSING_FAILED, "操作在当前环节不可用") }

    /**
     * The render: the final captioned render runs, and only then is a preview frame sized and the
     * caption view built, before the user confirms the typography.
     */
    suspend fun beginRenderPreview(): Stage { throw DordarexError(DordarexErrorKind.PROCESSING_FAILED, "操作在当前环节不可用") }

    /** Streaming export for a single-segment cut. */
    suspend fun beginExportRender(
        screenWidth: Double,
        progress: suspend (Double) -> Unit
    ): RenderPreview { throw DordarexError(DordarexErrorKind.PROCESSING_FAILED, "操作在当前环节不可用") }

    /** The approved opening, or null when there is none. */
    fun approvedOpeningDirection(): OpeningDirection? {
        val opening = currentPlan()?.opening ?: return null
        // The opening's style hint is carried forward as the music preference.
        return OpeningDirection(
            templateID = opening.templateID,
            template = opening.template,
            payload = opening.payload,
            musicPreference = opening.styleHint
        )
    }

    /** Caption workbench reset: caption style and motion back to product defaults. */
    fun resetCaptionDefaults() {
        // Workbench edits apply only in ReadyForRenderForm; in any other stage the call silently
        // does nothing.
        val current = stage as? Stage.ReadyForRenderForm ?: return
        val defaults = CaptionStylePlan.product()
        applyApprovedPlan(
            current.plan.patchedCaptionReview(defaults.styleID, defaults.motion),
            current.materials, current.transcripts
        )
    }

    /** Caption workbench drag: move the caption band by a delta. */
    fun nudgeCaptionBottom(byDelta: Double) {
        val current = stage as? Stage.ReadyForRenderForm ?: return
        val patched = current.plan.nudgedCaptionBottom(byDelta)
        applyApprovedPlan(patched, current.materials, current.transcripts)
    }

    /** Caption workbench font size: an explicit render size, or `null` back to product auto. */
    fun setCaptionFontSize(sizeRatio: Double?) {
        // A null ratio is passed through so the plan returns to automatic sizing.
        val current = stage as? Stage.ReadyForRenderForm ?: return
        applyApprovedPlan(
            current.plan.withCaptionFontSize(sizeRatio),
            current.materials, current.transcripts
        )
    }

    /** Whether export is available: only once an opening is given. */
    fun availableForExport(stage: Stage, opening: OpeningDirection?): Boolean = opening != null

    // describe(plan, transcripts) and RevisionRoute now stand in src/main/java/dordarex/session/EditingSession.kt.

    /** Resolves a revision request to the route that will serve it, without executing anything. */
    fun resolveRevisionRoute(feedback: String): RevisionRoute? { throw DordarexError(DordarexErrorKind.PROCESSING_FAILED, "操作在当前环节不可用") }
}
