package dordarex.session

import dordarex.brain.ChatMessagePayload
import dordarex.brain.DirectorProfile
import dordarex.brain.RevisionIntent
import dordarex.brain.SourceAliases
import dordarex.protocol.Brief
import dordarex.protocol.CaptionMotion
import dordarex.protocol.ChatRole
import dordarex.protocol.EditPlan
import dordarex.protocol.MotionNormalizer
import dordarex.protocol.MusicSpec
import dordarex.protocol.OpeningSpec
import dordarex.protocol.OpeningTemplate
import dordarex.protocol.PlanVersion
import dordarex.protocol.SentencePlan
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.serialization.SerializationException

class EditingSession(
    private val profile: DirectorProfile,
    private val now: () -> String,
    private val newID: () -> String,
) {
    private val _state = MutableStateFlow<State>(State.Idle)

    /**
     * The last thing that happened but shouldn't cost us the cut on the table — a request
     * that changed nothing. Shown as a banner; a later request clears it.
     */
    private val _notice = MutableStateFlow<String?>(null)

    /**
     * The director's step-by-step activity log for the turn currently being produced —
     * filling in as the editor plans and reviews.
     */
    private val _steps = MutableStateFlow<List<DirectorStep>>(emptyList())

    /** Text the editor is streaming right now; cleared between phases. */
    private val _liveText = MutableStateFlow("")

    /** The conversation as the editor model sees it. */
    private val history: MutableList<ChatMessagePayload> = mutableListOf()

    /** Appended to replies when a request could not be carried out. */
    private val canDoLine: String

    /**
     * Runs one editing turn: the editor proposes a cut (or revises [initialPlan] by
     * [instruction]), the app settles captions, opening and music, the editor reviews the
     * result, and the new version is published. On failure the previous cut stays on the
     * table when there was one.
     */
    internal suspend fun produce(
        brief: Brief,
        instruction: String?,
        initialPlan: EditPlan?,
        userText: String,
        intent: RevisionIntent?,
        advice: String?,
    ) {
        // Captured before the state flips to Planning so the failure path can tell whether a cut
        // was already on screen.
        val previous = _state.value
        // Every turn starts clean: banner, step log and streamed text are reset before any work.
        _notice.value = null
        _steps.value = emptyList()
        _liveText.value = ""
        _state.value = State.Planning
        try {
            val (model, key) = textModel(Role.EDITOR)
            val manifest = manifest
            val capabilities = manifest.promptText(exposedCapabilities)
            val editor = dordarex.brain.Editor(makeTransport(model, key), profile, model.config.model)
            _steps.update {
                it + DirectorStep(
                    "plan_cut",
                    if (instruction == null) "\u526a\u8f91\u5e08\u7167\u8349\u6848\u526a\u7247"
                    else "\u526a\u8f91\u5e08\u6309\u4f60\u7684\u8981\u6c42\u4fee\u6539",
                )
            }
            // Called when the editor has to redo a cut whose length missed the target.
            val onRework: () -> Unit = {
                _liveText.value = ""
                _steps.update {
                    it + DirectorStep(
                        "plan_cut",
                        "\u65f6\u957f\u79bb\u76ee\u6807\u592a\u8fdc\uff0c\u526a\u8f91\u5e08\u8fd4\u5de5\u4e00\u6b21",
                    )
                }
            }
            val result = if (instruction != null && initialPlan != null) {
                val currentPlan = SentencePlan(
                    initialPlan.proposed ?: emptyList(),
                    initialPlan.captionStyleID,
                    initialPlan.titleCard,
                    initialPlan.music,
                    initialPlan.aspect,
                )
                editor.revisePlan(
                    instruction, currentPlan, brief, current.transcripts, captionStyles,
                    history.dropLast(1), capabilities, onRework,
                )
            } else {
                editor.proposePlan(brief, current.transcripts, captionStyles, capabilities, onRework)
            }
            var plan = result.plan
            var warnings = result.warnings
            _liveText.value = ""
            // This checks only initialPlan, so a call with a plan but no instruction takes the
            // proposePlan path yet still keeps that plan's settings.
            if (initialPlan != null) {
                // A revision keeps the settings of the cut it revises.
                plan = plan.copy(
                    captionStyleID = initialPlan.captionStyleID,
                    titleCard = initialPlan.titleCard,
                    music = musicFor(plan.music, initialPlan.music, instruction),
                    opening = initialPlan.opening,
                    captionMotion = initialPlan.captionMotion,
                )
                // The intent is applied after the kept settings are copied, so its changes win
                // over them.
                if (intent != null) plan = apply(intent, plan, brief)
            } else {
                val wanted = brief.captionStyle.trim()
                // An unknown style name falls back to "clean"; when every source already has
                // burned-in captions or the brief says "none", no captions are added.
                var style = if (!allSourcesBurnedIn && wanted != "none") {
                    if (wanted in captionStyles) wanted else "clean"
                } else {
                    "none"
                }
                // Bright footage under the caption area needs a bar behind the text.
                if (style == "clean" &&
                    captionRelevantSources.any { current.transcripts[it.id]?.brightCaptionArea == true }
                ) {
                    style = "bar"
                }
                val title = brief.title.trim()
                // An explicit opening in the brief wins; otherwise a non-empty title becomes a
                // headline opening, and a blank title leaves none.
                val rawOpening = brief.opening
                    ?: title.takeIf { it.isNotEmpty() }?.let { OpeningSpec(OpeningTemplate.HEADLINE.id, it) }
                val (opening, openingWarnings) =
                    MotionNormalizer.normalize(rawOpening, brief.title, brief.coreMessage)
                warnings = warnings + openingWarnings
                var music: MusicSpec? = null
                val mood = brief.musicMood.trim()
                // A blank mood, or one matching noMusicWords in any letter case, means no music is
                // generated.
                if (mood.isNotEmpty() && mood.lowercase(Locale.ROOT) !in noMusicWords) {
                    music = generateMusic(mood)
                }
                plan = plan.copy(
                    captionStyleID = style,
                    titleCard = null,
                    music = music,
                    opening = opening,
                    captionMotion = CaptionMotion.normalized(brief.captionMotion, style),
                )
            }

            _steps.update { it + DirectorStep("review", "\u526a\u8f91\u5e08\u590d\u9a8c\u6210\u7247") }
            var summary = describe(plan, current.transcripts)
            if (warnings.isNotEmpty()) {
                summary += "\nApp \u4fee\u6b63\u8bb0\u5f55\uff1a\n" + warnings.joinToString("\n") { "- $it" }
            }
            summary += reviewContext(plan)
            val aliases = SourceAliases(current.transcripts)
            val reviewBrief = brief.copy(
                scriptDraft = brief.scriptDraft.map {
                    // The reviewer sees source IDs as aliases; an ID with no alias passes through
                    // unchanged.
                    it.copy(sourceID = aliases.realToAlias[it.sourceID] ?: it.sourceID)
                },
                captionStyle = plan.captionStyleID,
                title = if (plan.titleCard == null) plan.opening?.headline ?: "" else brief.title,
                opening = plan.opening,
            )
            // A failed review falls back to the editor's own note.
            val userNote = try {
                editor.review(
                    plan, summary, reviewBrief, facts, instruction,
                    appliedSettings(intent, plan, initialPlan, brief),
                    intent?.isSettingsOnly ?: false,
                ).userText
            } catch (e: CancellationException) {
                // Cancellation is rethrown so the general catch below can never swallow it.
                throw e
            } catch (e: Exception) {
                result.note
            }

            var noteText = userNote
            if (warnings.isNotEmpty()) {
                noteText += "\n\u4fee\u6b63\u8bb0\u5f55\uff1a" + warnings.joinToString("\uff1b")
            }
            _liveText.value = ""
            // An unchanged revision publishes no new version; the reply is tied to the version
            // already current.
            if (initialPlan != null && plan == initialPlan) {
                val kept = current.currentVersion
                // _notice was cleared at the start of the turn, so this keeps only a notice raised
                // during this turn.
                _notice.value = _notice.value
                    ?: ("\u8fd9\u6761\u8981\u6c42\u505a\u4e0d\u5230\uff0c\u8ba1\u5212\u6ca1\u53d8\u3002" + canDoLine)
                val spoken = prefixed(
                    advice,
                    "\u8fd9\u6761\u8981\u6c42\u6ca1\u505a\u6210\uff0c\u7247\u5b50\u6ca1\u53d8\u3002\n\u526a\u8f91\u5e08\u7684\u539f\u8bdd\uff1a" +
                        noteText + "\n" + canDoLine,
                )
                // kept may be null, in which case the message carries no version ID.
                append(ChatRole.EDITOR, spoken, kept?.id)
                history.add(ChatMessagePayload.assistant(noteText))
                _state.value = State.Ready(plan, spoken)
                _liveText.value = ""
                return
            }
            val shown = prefixed(advice, noteText)
            val version = PlanVersion(newID(), now(), userText, shown, brief, plan)
            // The version is stored before the chat entry that refers to its ID.
            updateProject { it.copy(versions = it.versions + version) }
            append(ChatRole.EDITOR, shown, version.id)
            history.add(ChatMessagePayload.assistant(noteText))
            _state.value = State.Ready(plan, shown)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            val version = current.currentVersion
            // Falling back to the previous cut needs all three: a Ready cut was showing, this was
            // a revision, and a current version exists. Otherwise the turn fails.
            if (previous is State.Ready && initialPlan != null && version != null) {
                _notice.value = "\u8fd9\u6b21\u6ca1\u6539\u6210\uff1a" + describe(e)
                _state.value = State.Ready(initialPlan, version.aiNote)
            } else if (e is SerializationException) {
                _state.value = State.Failed(
                    "\u526a\u8f91\u5e08\u7ed9\u7684\u8ba1\u5212\u683c\u5f0f\u4e0d\u5bf9\uff0c\u91cd\u8bd5\u4e86\u4e00\u6b21\u8fd8\u662f\u4e0d\u5bf9\uff0c\u518d\u53d1\u4e00\u6b21\u8bd5\u8bd5\u3002\uff08\u539f\u6587\u5728\u6a21\u578b\u65e5\u5fd7\u91cc\uff09",
                )
            } else {
                _state.value = State.Failed(describe(e))
            }
        }
        // Runs after both success and handled failure; the unchanged-plan path returns early and
        // clears the text itself.
        _liveText.value = ""
    }
}
