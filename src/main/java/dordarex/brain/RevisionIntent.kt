/*
 * Turns one free-form Chinese revision request into a RevisionIntent by regex matching. parse
 * works on a mutable copy of the sentence. Each recognizer that hits records its setting and cuts
 * its matched span or whole clause out, so later recognizers and the leftover content only see
 * what earlier ones left. Order settles overlaps: caption motion, removals, opening, caption
 * style, title, music mood, caption position, music volume, denoise, then vague opening. Duration
 * and the vague-opening check read the untouched original sentence, and whatever survives and is
 * more than filler becomes contentText.
 */
package dordarex.brain

import dordarex.protocol.OpeningTemplate

/**
 * 用户修改意见的结构化解析结果。纯函数：同一句话永远得到同一个结果。
 *
 * 时长认这些说法（数字可写阿拉伯数字或中文）：
 * - 单位词：5分30秒、5分钟、5分半、30秒、30s
 * - 起头：  控制在、控制到、压到、剪到、缩到、改成、做成、做到、剪成、压缩到、大概、大约、差不多、最多、要
 * - 上限：  以内、以下、之内、以里、左右、就行、就好、即可、封顶
 *
 * 「第五分钟」「前一分钟」「五分钟的地方」说的是时间轴上的位置，不是目标长度，按位置词排除。
 */
data class RevisionIntent(
    /** 目标成片秒数；null 表示没认出时长。 */
    val targetSeconds: Int? = null,
    /** 字幕样式想改成什么（bar/bold/clean，去掉字幕为 none）；null 表示用户没提。 */
    val captionStyle: String? = null,
    /** 标题画面：换一段新字，或直接去掉；null 表示用户没提。 */
    val title: TitleChange? = null,
    /** 背景音乐：换一种气氛，或直接去掉；null 表示用户没提。 */
    val music: MusicChange? = null,
    /** 开头动效：换成哪个预设模板、自造文字，或直接去掉；null 表示用户没提。 */
    val opening: OpeningChange? = null,
    /**
     * 字幕动效：逐词跟读/整条淡入/无。
     * 和字幕样式是两回事，不互相清。
     */
    val captionMotion: String? = null,
    /** 降噪：要打开写 true，要关写 false；null 表示用户没提。 */
    val denoise: Boolean? = null,
    /** 字幕上下挪：正=往上，-1=往下，-2=到底部，0=复位到默认；null 表示用户没提。 */
    val captionShift: Int? = null,
    /** 配乐音量：正=调大，负=调小；null 表示用户没提。 */
    val musicLevel: Int? = null,
    /** 剥掉设置类说法后剩下的内容改写要求；空表示没有。 */
    val contentText: String = "",
    /** 用户说「换个开头」但没说往哪换。 */
    val vagueOpening: VagueOpening? = null,
) {
    /** 标题画面怎么改。 */
    sealed class TitleChange {
        data class Set(val text: String) : TitleChange()
        data object Remove : TitleChange()
    }

    /** 开头动效怎么改。 */
    sealed class OpeningChange {
        data class Template(val id: String) : OpeningChange()
        data object Remove : OpeningChange()
        /** 按这句话自造的开头文字。 */
        data class Text(val text: String) : OpeningChange()
    }

    /** 配乐怎么改。 */
    sealed class MusicChange {
        data class Mood(val text: String) : MusicChange()
        data object Remove : MusicChange()
    }

    /** true 表示这轮只改设置，没有内容改写。 */
    val isSettingsOnly: Boolean
        get() = contentText.isEmpty() && hasSettingChange

    /** 是否动了任何一项设置。 */
    val hasSettingChange: Boolean
        get() = captionStyle != null || title != null || music != null || opening != null ||
            captionMotion != null || denoise != null || captionShift != null || musicLevel != null

    /** 用户说「换个开头」但没说往哪换。 */
    enum class VagueOpening {
        /** 除了这句再没有别的改动，也没有内容改写。 */
        ONLY,
        /** 还带着别的设置改动或内容改写。 */
        WITH_CONTENT,
    }

    /**
     * All patterns below are plain strings compiled per call by allMatches, always
     * case-insensitive, so "BGM" or "Bar" hit the lowercase alternatives.
     */
    companion object {
        /**
         * Character class for ordinary whitespace plus the ideographic space U+3000 and the
         * no-break space U+00A0, used between words since users may type either.
         */
        private const val ws = "[\\s\\u3000\\u00A0]"

        /**
         * Group 2 of unsupportedPattern is this noun; unsupportedRequest returns it, e.g. 加个转场
         * gives 转场.
         */
        private const val unsupportedNoun = "(转场|变速|倍速|调色|滤镜|贴纸|水印|片尾|绿幕|抠像|美颜|瘦脸|magic|mg动画)"
        private const val unsupportedVerb = "(加|加上|做|做个|来个|来点|搞个|弄个|整个|添加|想要|要个|需要)"
        private val unsupportedPattern = "$unsupportedVerb$ws*(?:一?个|一?段|一?点|些|下)?$ws*$unsupportedNoun"

        private const val captionNoun = "字幕"
        private const val titleNoun = "(标题卡|标题|片头卡)"
        /**
         * Lookaheads keep 片头 from counting when it is part of 片头卡 or is followed by a position
         * word or numeral, as in 片头那里 or 片头3秒, which point at the timeline instead.
         */
        private const val openingNoun =
            "片头(?:动效|动画)?(?!卡)(?!$ws*的?$ws*(?:那|这|里|开头|前面|后面|[0-9一二三四五六七八九十两]))"
        /**
         * Extra guard for removals: 不要片头的字 must not remove the whole opening, so 片头 directly
         * followed by 的 is refused.
         */
        private const val openingRemoveNoun = "$openingNoun(?!$ws*的)"
        private const val musicNoun = "(配乐|音乐|bgm)"

        private const val captionSubject = "(字幕|文字|台词)"
        /**
         * Up to 8 non-delimiter characters may sit between subject and keyword, which keeps the
         * match inside one clause, e.g. 字幕放到最下面.
         */
        private val captionToBottom = "$captionSubject[^，。；！？,;!?]{0,8}(到底部|到最下|贴底|最下面|底部)"
        private val captionDown =
            "$captionSubject[^，。；！？,;!?]{0,6}(往下|向下|下移|移到底|放到底|靠下|低一点|低点)|" +
                "$captionSubject[^，。；！？,;!?]{0,6}(挡住|遮住|太高|偏高)"
        private val captionUp = "$captionSubject[^，。；！？,;!?]{0,6}(往上|向上|上移|靠上|高一点|高点|太低|偏低|太靠下)"
        /**
         * Optional 位置 lets both 字幕复位 and 字幕位置还原 match.
         */
        private val captionReset =
            "$captionSubject[^，。；！？,;!?]{0,6}(位置)?[^，。；！？,;!?]{0,4}(复位|还原|回到默认|默认位置)"

        /**
         * The (?!乐) lookaheads stop 环境音乐 and 背景音乐 from being read as noise.
         */
        private const val denoiseNoun = "(降噪|降一下噪|降个噪|去噪|消噪|噪音|噪声|杂音|底噪|环境音(?!乐)|背景音(?!乐))"
        private val denoiseWanted = "($denoiseNoun|太吵|很吵|吵得慌|声音太杂)"
        /**
         * Negation either before the noun (不要降噪) or after it (降噪关掉); checked before denoiseWanted
         * in parse.
         */
        private val denoiseOff =
            "((不要|不用|别|去掉|关掉|取消|关了)$ws*$denoiseNoun|$denoiseNoun$ws*(关掉|关了|去掉|取消|不要了?|别开))"

        private val musicLouder =
            "$musicNoun[^，。；！？,;!?]{0,8}(大一点|大点|大些|响一点|响点|明显一点|明显点|再明显|听不见|听不清|太小|太轻)"
        private val musicQuieter = "$musicNoun[^，。；！？,;!?]{0,8}(小一点|小点|轻一点|轻点|太大|太响|太吵|盖住|压过)"

        private const val removeVerb = "(不要|去掉|关掉|取消|不用|别放)"
        private const val conjunction = "(和|跟|与|以及|还有|、)"
        private const val changeVerb = "(换成|改成|改为|变成|换回|改回|变回|加上|加一张|加一个|加个|加|换|改|用)"
        private const val musicChangeVerb = "(换成|改成|改为|换)"
        /**
         * Used only for conjunction-led removals: in 不要字幕和音乐换成轻快的, 和音乐 is followed by 换成, so music
         * is left for the mood rule.
         */
        private const val notFollowedByChange = "(?!$ws*(换成|改成|改为|变成|换|改|用|叫做|叫))"
        /**
         * Absorbs trailing particles such as 的, 点, 吧 so they are cut out with the match and do not
         * leak into contentText.
         */
        private const val tail = "[的点儿些吧了]*"
        /**
         * One character inside a clause; unlike dropClauses, the enumeration comma 、 also ends a
         * clause here.
         */
        private const val clause = "[^，、。；！？,;!?]"

        /**
         * Group 1 is 把, group 2 the optional change verb; captionBare omits the 字幕 noun and is
         * only used with unambiguous color words.
         */
        private const val captionLead = "(把)?$ws*$captionNoun$ws*$changeVerb?$ws*"
        private const val captionBare = "(把)?$ws*$changeVerb?$ws*"
        private const val barWords = "(黑底条|黑底)"
        private const val boldWords = "(黄底大字|黄底|黄字|大字)"

        /**
         * First hit wins, so the specific 字幕-prefixed styles come before bare color words, and the
         * generic "add captions" forms last map to clean; e.g. 加上字幕 reaches the sixth rule and
         * gives clean.
         */
        private val captionRules = listOf(
            "$captionLead(黑底条|黑底|(?<![A-Za-z])bar(?![A-Za-z]))$tail" to "bar",
            "$captionLead(黄底大字|黄底|黄字|大字|(?<![A-Za-z])bold(?![A-Za-z]))$tail" to "bold",
            "$captionLead(干净的白字|干净白字|干净|简洁|白字|(?<![A-Za-z])clean(?![A-Za-z]))$tail" to "clean",
            "$captionBare$barWords$tail" to "bar",
            "$captionBare$boldWords$tail" to "bold",
            "(把)?$ws*(加上|加个|加一下|加入|添加|加|要|配上|配|带上|带|打上|打|打开|开启)$ws*(个|上|一下|一条|一层)?$ws*$captionNoun$tail" to "clean",
            "(把)?$ws*$captionNoun$ws*(加上|加回来|加进去|加上去|打开|开起来)$tail" to "clean",
        )

        private const val titleSetVerb = "$ws*(改成|改为|换成|叫做|叫|用)$ws*"
        /**
         * Quoted forms are tried first; the last one takes an unquoted lazy run up to end or the
         * next delimiter, so 标题改成春日出游，节奏快点 yields 春日出游. In every pattern group 3 is the title
         * text.
         */
        private val titleSetPatterns = listOf(
            "$titleNoun$titleSetVerb「([^」]+)」",
            "$titleNoun$titleSetVerb『([^』]+)』",
            "$titleNoun$titleSetVerb“([^”]+)”",
            "$titleNoun$titleSetVerb\"([^\"]+)\"",
            "$titleNoun$titleSetVerb'([^']+)'",
            "$titleNoun$titleSetVerb($clause+?)(?=\$|[，、。；！？,;!?])",
        )

        private const val titleCardAddVerb = "(?:加上|加一张|加一个|加个|加入|添加|加|来一张|来一个|来个)"
        /**
         * Matches a bare request to add a title card; parse turns it into the HEADLINE opening
         * template rather than a title text.
         */
        private val titleCardAddPattern =
            "(?:把)?$ws*(?:开头|开场|片头|一开始)?$ws*$titleCardAddVerb$ws*(?:一张|一个|一条|个|上|一下)?$ws*(?:标题卡|片头卡|标题)$tail(?=\$|[，、。；！？,;!?])"

        /**
         * Group 3 is greedy up to the next delimiter, so 音乐换成轻快一点的 captures 轻快一点的 as the mood.
         */
        private val musicMoodPattern = "$musicNoun$ws*$musicChangeVerb$ws*($clause+)"

        /**
         * Template ids are joined into a regex alternation as they stand, so an id with regex
         * metacharacters would change the pattern's meaning.
         */
        private val openingTemplateNames = OpeningTemplate.entries.joinToString("|") { it.id }
        /**
         * The template id is always the last group: 片头换成X and 换成X的片头 both capture X.
         */
        private val openingTemplatePatterns = listOf(
            "(?:把)?$ws*$openingNoun$ws*(?:的)?$ws*$changeVerb$ws*($openingTemplateNames)$tail",
            "(?:把)?$ws*$changeVerb$ws*(?:一个|个|成)?$ws*($openingTemplateNames)(?:的|那种|式)?$ws*$openingNoun$tail",
        )

        private val openingTextLead = "(?:把)?$ws*$openingNoun$ws*(?:的)?$ws*(?:文案|标题|大字)?$ws*$changeVerb$ws*"
        /**
         * Quoted texts first; the last pattern needs an explicit 文案/标题/大字 before the verb so an
         * unquoted clause is not taken for opening text by accident.
         */
        private val openingTextPatterns = listOf(
            "$openingTextLead「([^」]+)」",
            "$openingTextLead『([^』]+)』",
            "$openingTextLead“([^”]+)”",
            "$openingTextLead\"([^\"]+)\"",
            "$openingTextLead'([^']+)'",
            "(?:把)?$ws*$openingNoun$ws*(?:的)?$ws*(?:文案|标题|大字)$ws*$changeVerb$ws*($clause+?)(?=\$|[，、。；！？,;!?])",
        )

        private const val openingVagueFiller =
            "(?:的)?$ws*(?:风格|样式|形式|感觉|花样|调调|模板|设计|做法|样子|效果|文案|那行字)?$ws*"
        /**
         * Matches 片头 followed by a change verb with no target, e.g. 片头的风格换一下; used only when no
         * concrete opening change was found.
         */
        private val openingVaguePattern = "(?:把)?$ws*$openingNoun$ws*$openingVagueFiller(?:换|改|变|来)"

        private const val motionStopVerb = "(?:不要|别|不用|甭|别再|不再)"
        private const val motionWord = "(?:动效|动画|特效)"
        private const val motionNoun = "(?:$motionWord|逐词跟读|逐字跟读|整条淡入|跳动|跳字|跳|动|闪烁|闪|跟读|逐词|淡入)"
        private const val motionTail = "(?:的)?(?:那种|那样|这种)?$tail"

        /**
         * All three mean "no caption motion" and map to 无: 不要字幕动效, 字幕别跳, 字幕动画去掉.
         */
        private val captionMotionOffPatterns = listOf(
            "$removeVerb$ws*$captionNoun$ws*(?:的)?$ws*$motionNoun$motionTail",
            "(?:把)?$ws*$captionNoun$ws*(?:的)?$ws*$motionStopVerb$ws*$motionNoun$motionTail",
            "(?:把)?$ws*$captionNoun$ws*(?:的)?$ws*$motionWord$ws*$removeVerb$motionTail",
        )
        /**
         * Style words are fixed; 逐词高亮 is folded into 逐词跟读.
         */
        private val captionMotionRules = listOf(
            "(?:把)?$ws*$captionNoun$ws*$motionWord?$ws*$changeVerb?$ws*(?:逐词跟读|逐字跟读|逐词高亮)$motionTail" to "逐词跟读",
            "(?:把)?$ws*$captionNoun$ws*$motionWord?$ws*$changeVerb?$ws*(?:整条淡入|淡入)$motionTail" to "整条淡入",
            "(?:把)?$ws*$changeVerb$ws*(?:逐词跟读|逐字跟读)$motionTail" to "逐词跟读",
            "(?:把)?$ws*$changeVerb$ws*整条淡入$motionTail" to "整条淡入",
        )

        /**
         * Either Arabic digits or a run of Chinese numeral characters; number decides whether the
         * run is well formed.
         */
        private const val numberToken = "[0-9]+|[一二三四五六七八九十两百]+"
        private const val leadVerb = "(控制在|控制到|压到|剪到|缩到|改成|做成|做到|剪成|压缩到|大概|大约|差不多|最多|要)"

        /**
         * A cap word glued right after the duration makes it a target, e.g. 3分钟以内.
         */
        private val targetSuffixes = listOf("以内", "以下", "之内", "以里", "左右", "就行", "就好", "即可", "封顶")
        /**
         * Words before a duration that point at a timeline position, as in 第五分钟 or 前一分钟.
         */
        private val positionPrefixes = listOf("第", "前", "开头", "头", "后", "最后", "中间")
        private val positionSuffixes = listOf("的", "那", "之", "处", "开始", "起")

        private val minuteSecondPattern = "$leadVerb?$ws*($numberToken)$ws*分$ws*($numberToken)$ws*秒"
        /**
         * Group 4 is 半, adding 30 seconds; group 3 (钟) is optional so 5分 alone also matches.
         */
        private val minutePattern = "$leadVerb?$ws*($numberToken)$ws*分(钟)?(半)?"
        /**
         * The lookahead accepts 30s but not 30sec.
         */
        private val secondPattern = "$leadVerb?$ws*($numberToken)$ws*(秒|s(?![A-Za-z]))"

        /**
         * Single digits only; 十 and 百 are place words handled in under100 and number.
         */
        private val chineseDigits = mapOf(
            '一' to 1, '二' to 2, '两' to 2, '三' to 3, '四' to 4, '五' to 5,
            '六' to 6, '七' to 7, '八' to 8, '九' to 9,
        )

        /**
         * Punctuation by Unicode category, so full-width marks such as ，「」 are covered without
         * listing them.
         */
        private val punctuationCategories = setOf(
            CharCategory.CONNECTOR_PUNCTUATION,
            CharCategory.DASH_PUNCTUATION,
            CharCategory.START_PUNCTUATION,
            CharCategory.END_PUNCTUATION,
            CharCategory.INITIAL_QUOTE_PUNCTUATION,
            CharCategory.FINAL_QUOTE_PUNCTUATION,
            CharCategory.OTHER_PUNCTUATION,
        )

        /**
         * Every recognizer below shrinks rest, so moving one step changes which words later steps
         * and contentText can still see.
         */
        fun parse(text: String): RevisionIntent {
            // 先抠字幕动效整句，免得后面的字幕开关规则把它吞了
            var rest = text
            // Runs on the original text; rest still equals text at this point, so the returned
            // range indexes it directly.
            val captionMotion = takeCaptionMotion(text)?.let {
                rest = rest.removeRange(it.first)
                it.second
            }

            var captionStyle: String? = null
            var title: TitleChange? = null
            var music: MusicChange? = null
            var opening: OpeningChange? = null
            // Set once any explicit remove verb is consumed; later conjunction-led nouns count as
            // removals only after that.
            var sawRemoveVerb = false

            // 「不要X和Y」：删除动词只出现一次，连词带出的 Y 也归进这轮删除
            fun takeRemove(noun: String): Boolean {
                // Conjunction is optional after the verb, so 不要和音乐 also matches.
                firstMatch("$removeVerb$ws*$conjunction?$ws*$noun$tail", rest)?.let {
                    rest = rest.removeRange(it.range)
                    sawRemoveVerb = true
                    return true
                }
                // 只在已经看见删除动词之后才认「和Y」，后面跟着换/改的不算
                if (sawRemoveVerb) {
                    firstMatch("$conjunction$ws*$noun$tail$notFollowedByChange", rest)?.let {
                        rest = rest.removeRange(it.range)
                        return true
                    }
                }
                return false
            }

            // Several passes let an earlier-ordered noun be picked up after a later one set
            // sawRemoveVerb: in 不要音乐和字幕, pass 1 removes music and pass 2 reads 和字幕 as a caption
            // removal, giving captionStyle none.
            repeat(3) {
                var progressed = false
                if (captionStyle == null && takeRemove(captionNoun)) {
                    captionStyle = "none"
                    progressed = true
                }
                if (title == null && takeRemove(titleNoun)) {
                    title = TitleChange.Remove
                    progressed = true
                }
                if (opening == null && takeRemove(openingRemoveNoun)) {
                    opening = OpeningChange.Remove
                    progressed = true
                }
                if (music == null && takeRemove(musicNoun)) {
                    music = MusicChange.Remove
                    progressed = true
                }
                if (!progressed) return@repeat
            }

            // 开头动效排在字幕样式和标题之前认
            if (opening == null) {
                // Runs before caption styles and title, so 片头换成「…」 is claimed as opening text
                // before the title rules can see it.
                takeOpening(rest)?.let { (range, change) ->
                    opening = change
                    rest = rest.removeRange(range)
                }
            }
            if (captionStyle == null) {
                for ((pattern, style) in captionRules) {
                    val hit = firstMatch(pattern, rest) ?: continue
                    captionStyle = style
                    rest = rest.removeRange(hit.range)
                    break
                }
            }
            if (title == null) {
                for (pattern in titleSetPatterns) {
                    val hit = firstMatch(pattern, rest) ?: continue
                    // Group 3 is the title text in every titleSetPatterns entry; if it trims to
                    // empty the next pattern is tried.
                    val raw = hit.groupValues.getOrElse(3) { "" }
                    val clean = trimmed(raw)
                    if (clean.isNotEmpty()) {
                        title = TitleChange.Set(clean)
                        rest = rest.removeRange(hit.range)
                        break
                    }
                }
            }
            if (opening == null && title == null) {
                // Only when nothing else set opening or title, so an explicit title text is not
                // also turned into a HEADLINE template.
                firstMatch(titleCardAddPattern, rest)?.let { hit ->
                    opening = OpeningChange.Template(OpeningTemplate.HEADLINE.id)
                    rest = rest.removeRange(hit.range)
                }
            }
            if (music == null) {
                // If the mood trims to empty, nothing is recorded and the span stays in rest.
                firstMatch(musicMoodPattern, rest)?.let { hit ->
                    val desc = trimmed(hit.groupValues.getOrElse(3) { "" })
                    if (desc.isNotEmpty()) {
                        music = MusicChange.Mood(desc)
                        rest = rest.removeRange(hit.range)
                    }
                }
            }

            // 字幕位置：复位、到底、上移、下移，依次先认
            var captionShift: Int? = null
            // Only one position kind is recorded, checked as reset, bottom, up, down, and only
            // clauses matching that kind are dropped.
            if (firstMatch(captionReset, rest) != null) {
                captionShift = 0
                rest = dropClauses(rest, captionReset)
            } else if (firstMatch(captionToBottom, rest) != null) {
                captionShift = -2
                rest = dropClauses(rest, captionToBottom)
            } else if (firstMatch(captionUp, rest) != null) {
                captionShift = 1
                rest = dropClauses(rest, captionUp)
            } else if (firstMatch(captionDown, rest) != null) {
                captionShift = -1
                rest = dropClauses(rest, captionDown)
            }

            // 音量类
            var musicLevel: Int? = null
            // Louder wins when both forms appear.
            if (firstMatch(musicLouder, rest) != null) {
                musicLevel = 1
                rest = dropClauses(rest, musicLouder)
            } else if (firstMatch(musicQuieter, rest) != null) {
                musicLevel = -1
                rest = dropClauses(rest, musicQuieter)
            }

            // 降噪类——关优先于开，「不要降噪」里含降噪两字
            var denoise: Boolean? = null
            if (firstMatch(denoiseOff, rest) != null) {
                denoise = false
                rest = dropClauses(rest, denoiseOff)
            } else if (firstMatch(denoiseWanted, rest) != null) {
                denoise = true
                rest = dropClauses(rest, denoiseWanted)
            }

            // 模糊开头：用户只说要改开头，没说改成什么
            var vague = false
            if (opening == null) {
                // Searches the original text, since earlier steps may have cut part of the phrase
                // from rest.
                firstMatch(openingVaguePattern, text)?.let { hit ->
                    vague = true
                    // What precedes the match decides: 帮我把片头换一下 has only filler before it, so the
                    // clause is dropped and vagueOpening can become ONLY.
                    val before = trimmed(text.substring(0, hit.range.first))
                    // 前面只有客套和连接词时，这一分句是空指令，不算内容
                    if (dropIfOnlyShell(before).isEmpty()) {
                        rest = dropClauses(rest, openingVaguePattern)
                    }
                }
            }

            // Duration is read from the original text and is never cut from rest, so a duration
            // phrase also remains in contentText.
            val parsed = RevisionIntent(
                targetSeconds = targetSeconds(text),
                captionStyle = captionStyle,
                title = title,
                music = music,
                opening = opening,
                captionMotion = captionMotion,
                denoise = denoise,
                captionShift = captionShift,
                musicLevel = musicLevel,
                contentText = dropIfOnlyShell(trimmed(rest)),
            )
            if (!vague) return parsed
            // hasSettingChange ignores targetSeconds, so a duration alone does not count against
            // ONLY, though its text in contentText does.
            val only = parsed.contentText.isEmpty() && !parsed.hasSettingChange
            return parsed.copy(vagueOpening = if (only) VagueOpening.ONLY else VagueOpening.WITH_CONTENT)
        }

        /** 用户这句话是否提到了配乐。 */
        fun mentionsMusic(text: String): Boolean =
            Regex(musicNoun, RegexOption.IGNORE_CASE).containsMatchIn(text)

        /** 做不了的请求（转场、滤镜之类），返回命中的那个词；没有则 null。 */
        fun unsupportedRequest(text: String): String? =
            Regex(unsupportedPattern, RegexOption.IGNORE_CASE).find(text)?.groupValues?.getOrNull(2)

        // ── 内部 ──────────────────────────────────────────────

        /** 删掉 [text] 里匹配 [pattern] 的整个分句，分句边界按逗号等标点。 */
        internal fun dropClauses(text: String, pattern: String): String {
            // Text is split just after each delimiter, which stays with its own clause; a matching
            // clause is dropped along with its trailing mark.
            val regex = Regex(pattern, RegexOption.IGNORE_CASE)
            val kept = StringBuilder()
            var start = 0
            fun flush(end: Int) {
                val clause = text.substring(start, end)
                if (!regex.containsMatchIn(clause)) kept.append(clause)
                start = end
            }
            // For 字幕往上一点，节奏快些 the first clause 字幕往上一点， matches captionUp and only 节奏快些 is kept.
            for (i in text.indices) {
                if (text[i] in "，、。；！？,;!?") flush(i + 1)
            }
            // Flushes the tail after the last delimiter; with empty text this checks one empty
            // clause.
            flush(text.length)
            return kept.toString()
        }

        /**
         * Template patterns are tried before free text, so a known template id wins over a quoted
         * string; returns the matched range so parse can cut it from rest.
         */
        private fun takeOpening(rest: String): Pair<kotlin.ranges.IntRange, OpeningChange>? {
            for (pattern in openingTemplatePatterns) {
                val hit = firstMatch(pattern, rest) ?: continue
                // Both template patterns end with the id group, so the last group is the id.
                val id = hit.groupValues.last()
                if (id.isNotEmpty()) return hit.range to OpeningChange.Template(id)
            }
            // 自造开头文字
            for (pattern in openingTextPatterns) {
                val hit = firstMatch(pattern, rest) ?: continue
                // A text that trims to empty falls through to the next pattern.
                val text = trimmed(hit.groupValues.last())
                if (text.isNotEmpty()) return hit.range to OpeningChange.Text(text)
            }
            return null
        }

        private fun takeCaptionMotion(text: String): Pair<kotlin.ranges.IntRange, String>? {
            // Off patterns come first: 不要字幕动效 must become 无 and not be read by a later rule as a
            // motion style.
            for (p in captionMotionOffPatterns) {
                val hit = firstMatch(p, text)
                if (hit != null) return hit.range to "无"
            }
            for ((p, motion) in captionMotionRules) {
                val hit = firstMatch(p, text)
                if (hit != null) return hit.range to motion
            }
            return null
        }

        /**
         * 用户想要的成片时长（秒），认不出来就 null。
         */
        internal fun targetSeconds(text: String): Int? {
            // Most specific form first; 5分30秒 is taken here as 330 before minutePattern could read
            // only 5分.
            for (m in allMatches(minuteSecondPattern, text)) {
                if (!isTarget(m, text)) continue
                val minutes = number(m.groupValues[2]) ?: continue
                val seconds = number(m.groupValues[3]) ?: continue
                return minutes * 60 + seconds
            }
            for (m in allMatches(minutePattern, text)) {
                if (!isTarget(m, text)) continue
                val minutes = number(m.groupValues[2]) ?: continue
                // 5分半 gives 5*60+30 = 330; 3分钟 gives 180.
                val trailingHalf = m.groupValues[4].isNotEmpty()
                return minutes * 60 + if (trailingHalf) 30 else 0
            }
            // forEach is inline, so the return inside exits targetSeconds with the first accepted
            // value, while return@forEach skips a rejected or unparsable match.
            allMatches(secondPattern, text).forEach { m ->
                if (!isTarget(m, text)) return@forEach
                return number(m.groupValues[2]) ?: return@forEach
            }
            return null
        }

        /**
         * Decides whether a duration match is a target length or a timeline position. Example
         * 第五分钟: tail is empty, no lead verb, head ends with 第, so false; 控制在3分钟以内 hits the cap
         * word and is true.
         */
        private fun isTarget(m: MatchResult, text: String): Boolean {
            val head = text.substring(0, m.range.first).trim()
            val tail = text.substring(m.range.last + 1).trim()
            // 上限词和时长粘住是无歧义信号
            if (targetSuffixes.any { tail.startsWith(it) }) return true
            // 后面粘着位置词，说的是时间轴上的位置
            if (positionSuffixes.any { tail.startsWith(it) }) return false
            // 前面有起头词——「控制在三分钟」
            if (m.groupValues[1].isNotEmpty()) return true
            // 前面粘着位置前缀不算；否则只有整句就是这个时长才算
            if (positionPrefixes.any { head.endsWith(it) }) return false
            // Without any signal, the match counts only when it is the whole sentence apart from
            // whitespace and punctuation, e.g. 三分钟。 gives 180.
            return trimmed(head).isEmpty() && trimmed(tail).isEmpty()
        }

        /**
         * 阿拉伯数字或 1..999 的中文数。「百」的省略遵循习惯：十二=12、一百二十三=123。
         */
        internal fun number(raw: String): Int? {
            // Example 一百二十三: 百 at index 1, hundreds = 1, rest 二十三 gives 23 via under100, total
            // 123; 两百 gives 200. Any other form returns null.
            val s = raw.trim()
            // Arabic digits parse directly, so 30 needs no Chinese handling.
            s.toIntOrNull()?.let { return it }
            if (s.isEmpty()) return null
            val hundred = s.indexOf('百')
            if (hundred < 0) return under100(s)
            // A leading 百 means one hundred, so 百二 gives 102.
            val hundreds = if (hundred == 0) 1 else digit(s.substring(0, hundred)) ?: return null
            val rest = s.substring(hundred + 1)
            val remainder = if (rest.isEmpty()) 0 else under100(rest) ?: return null
            return hundreds * 100 + remainder
        }

        /**
         * Accepts exactly one character; longer strings such as 零五 return null.
         */
        private fun digit(s: String): Int? = if (s.length == 1) chineseDigits[s[0]] else null

        /**
         * Example 十二: 十 at index 0 means one ten, ones 2, result 12; 三十 gives 30; with no 十 only a
         * single digit is accepted.
         */
        private fun under100(s: String): Int? {
            val ten = s.indexOf('十')
            if (ten < 0) return digit(s)
            val tens = if (ten == 0) 1 else digit(s.substring(0, ten)) ?: return null
            val rest = s.substring(ten + 1)
            val ones = if (rest.isEmpty()) 0 else digit(rest) ?: return null
            return tens * 10 + ones
        }

        /**
         * 去掉首尾的空白和标点（按字符分类，全角标点也算）；句子内部不动。
         */
        private fun trimmed(s: String): String {
            // Walks inward from both ends, first moving start past whitespace and punctuation,
            // then moving end back; for ，好的。 it returns 好的.
            var start = 0
            var end = s.length - 1
            var inside = false
            while (start <= end) {
                val c = if (!inside) s[start] else s[end]
                val trim = c.isWhitespace() || c.category in punctuationCategories
                if (!inside) {
                    if (trim) start++ else inside = true
                } else {
                    if (trim) end-- else break
                }
            }
            // If everything was trimmed, start is end + 1 and the result is empty; empty input
            // also gives empty.
            return s.subSequence(start, end + 1).toString()
        }

        /**
         * 剩下的若只有客套和连接词（「帮我」「把」「和」……），就当作没有内容，返回空串；
         * 否则原样返回。
         */
        private fun dropIfOnlyShell(text: String): String {
            // Order matters only where entries share a prefix; each pass strips one leading filler
            // word, then trims.
            val shells = listOf(
                "帮我", "麻烦", "给我", "以及", "还有", "一下", "把", "请", "和", "跟", "与", "、", "吧", "了", "的", "再",
            )
            var left = text
            while (left.isNotEmpty()) {
                // The first leftover that starts with no filler word ends the check and returns
                // the untrimmed input, e.g. 帮我加快节奏 is kept whole.
                val shell = shells.firstOrNull { left.startsWith(it) } ?: return text
                left = trimmed(left.drop(shell.length))
            }
            return ""
        }

        /**
         * Compiles a fresh Regex each call, so nothing is cached between calls.
         */
        private fun firstMatch(pattern: String, text: String): MatchResult? =
            allMatches(pattern, text).firstOrNull()

        /**
         * findAll yields non-overlapping matches lazily, left to right, so callers stopping at the
         * first hit scan no further.
         */
        private fun allMatches(pattern: String, text: String): Sequence<MatchResult> =
            Regex(pattern, RegexOption.IGNORE_CASE).findAll(text)
    }
}
