/*
 * Holds the fixed vendor presets, each a Vendor with a text base URL, suggested models,
 * per-capability service specs and flags for model listing, forced tool choice and output-token
 * limits. Callers read a preset through its property or through vendor(id), which scans the all
 * list. Object properties initialize top to bottom on first access, so the six presets exist
 * before all is built from them. The Ark presets reuse one base constant for their text endpoint
 * and their IMAGE service, and the pay-as-you-go preset also uses it for its VIDEO service.
 */
package dordarex.brain.capabilities

/** 厂商预设。 */
object VendorCatalog {

    /**
     * Pay-as-you-go base, used by arkPayAsYouGo for text, IMAGE and VIDEO; as a const it is
     * inlined at each use site.
     */
    private const val ARK = "https://ark.cn-beijing.volces.com/api/v3"
    /**
     * Agent Plan base, differing from ARK only by the plan path segment; arkAgentPlan uses it for
     * text and IMAGE, while its TTS service goes to a separate speech host with XApiKey auth.
     */
    private const val ARK_PLAN = "https://ark.cn-beijing.volces.com/api/plan/v3"

    /** MiniMax（文本/音乐）。 */
    val minimax = Vendor(
        id = VendorID.MINIMAX,
        displayName = "MiniMax",
        textBaseURL = "https://api.minimaxi.com/v1",
        suggestedModels = listOf(
            ModelSuggestion("MiniMax-M3", "MiniMax M3", recommended = true)
        ),
        services = mapOf(
            Capability.MUSIC to ServiceSpec(
                baseURL = "https://api.minimaxi.com/v1",
                defaultModel = "music-3.0"
            )
        ),
        supportsModelList = false
    )

    /** 火山方舟 · 按量付费（生图/TTS/视频/文本）。 */
    val arkPayAsYouGo: Vendor = Vendor(
        id = VendorID.ARK_PAY_AS_YOU_GO,
        displayName = "火山方舟（按量）",
        textBaseURL = ARK,
        suggestedModels = listOf(
            ModelSuggestion("deepseek-v4-flash", "DeepSeek V4 Flash", recommended = false),
            ModelSuggestion("doubao-seed-2.0-pro", "豆包 Seed 2.0 Pro（会看图）", recommended = true),
            ModelSuggestion("doubao-seed-evolving", "豆包 Seed Evolving（会看图）", recommended = true)
        ),
        services = mapOf(
            Capability.IMAGE to ServiceSpec(
                baseURL = ARK,
                defaultModel = "doubao-seedream-4-5-251128"
            ),
            Capability.TTS to ServiceSpec(
                baseURL = "https://openspeech.bytedance.com/api/v3/tts/unidirectional",
                defaultModel = "seed-tts-2.0",
                auth = AuthStyle.XApiKey(resourceID = "seed-tts-2.0")
            ),
            Capability.VIDEO to ServiceSpec(
                baseURL = ARK,
                defaultModel = "doubao-seedance-2-0-fast-260128"
            )
        ),
        supportsModelList = true,
        maxOutputTokens = 32_768
    )

    /** 火山方舟 · Agent Plan（生图/TTS/文本）。 */
    val arkAgentPlan: Vendor = Vendor(
        id = VendorID.ARK_AGENT_PLAN,
        displayName = "火山方舟 Agent Plan",
        textBaseURL = ARK_PLAN,
        suggestedModels = listOf(
            ModelSuggestion("ark-code-latest", "Agent Plan 当前模型（DeepSeek V4 Flash）", recommended = false),
            ModelSuggestion("doubao-seed-evolving", "豆包 Seed Evolving（会看图）", recommended = true),
            ModelSuggestion("doubao-seed-2.0-pro", "豆包 Seed 2.0 Pro（会看图）", recommended = true),
            ModelSuggestion("doubao-seed-2.0-lite", "豆包 Seed 2.0 Lite（会看图）", recommended = true),
            ModelSuggestion("deepseek-v4-flash", "DeepSeek V4 Flash", recommended = false),
            ModelSuggestion("deepseek-v4-pro", "DeepSeek V4 Pro", recommended = false),
            ModelSuggestion("glm-5.3", "GLM 5.3", recommended = false),
            ModelSuggestion("glm-5.3-flash", "GLM 5.3 Flash", recommended = false)
        ),
        services = mapOf(
            Capability.IMAGE to ServiceSpec(
                baseURL = ARK_PLAN,
                defaultModel = "doubao-seedream-5.0-lite",
                minImageSize = "2K"
            ),
            Capability.TTS to ServiceSpec(
                baseURL = "https://openspeech.bytedance.com/api/v3/plan/tts/unidirectional",
                defaultModel = "seed-tts-2.0",
                auth = AuthStyle.XApiKey(resourceID = "seed-tts-2.0")
            )
        ),
        maxOutputTokens = 32_768
    )

    /** DeepSeek 官方。 */
    val deepseek = Vendor(
        id = VendorID.DEEPSEEK,
        displayName = "DeepSeek 官方",
        textBaseURL = "https://api.deepseek.com/v1",
        suggestedModels = listOf(
            ModelSuggestion("deepseek-flash", "DeepSeek V4.1 Flash", recommended = true)
        ),
        services = emptyMap(),
        supportsModelList = false,
        supportsForcedToolChoice = false
    )

    /** Agnes AI（文本）。 */
    val agnes = Vendor(
        id = VendorID.AGNES,
        displayName = "Agnes AI",
        textBaseURL = "https://apihub.agnes-ai.com/v1",
        suggestedModels = listOf(
            ModelSuggestion("agnes-2.5-flash", "Agnes 2.5 Flash", recommended = true)
        ),
        services = emptyMap(),
        supportsModelList = true,
        supportsForcedToolChoice = true
    )

    /** 自定义 OpenAI 兼容（文本）—— baseURL/模型用户自填。 */
    val custom = Vendor(
        id = VendorID.CUSTOM,
        displayName = "自定义 OpenAI 兼容",
        textBaseURL = null,
        suggestedModels = emptyList(),
        services = emptyMap(),
        supportsModelList = false
    )

    /**
     * Must stay below the six presets because object properties initialize in declaration order,
     * so a list declared earlier would capture nulls. It holds exactly one preset for each
     * VendorID constant, which lets vendor(id) find a match for every id. A new VendorID without a
     * preset here makes vendor throw NoSuchElementException from first. Iterating callers see
     * presets in this list order.
     */
    val all: List<Vendor> = listOf(
        minimax,
        arkPayAsYouGo,
        arkAgentPlan,
        deepseek,
        agnes,
        custom
    )

    /** 按 id 取厂商。 */
    fun vendor(id: VendorID): Vendor = all.first { it.id == id }
}
