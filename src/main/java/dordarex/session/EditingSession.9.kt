package dordarex.session

import dordarex.brain.RevisionIntent
import dordarex.protocol.Brief
import dordarex.protocol.Clip
import dordarex.protocol.EditPlan
import dordarex.protocol.OpeningSpec
import dordarex.protocol.OpeningSummary
import dordarex.protocol.OpeningTemplate
import dordarex.protocol.localized

class EditingSession {

    companion object {
        /** 除了试过的和当前的模板外，retemplated 能给这条片换上的片头模板清单。 */
        fun switchableOpenings(opening: OpeningSpec?, brief: Brief, tried: String): List<String> =
            OpeningTemplate.entries
                .map { it.id }
                .filter { id -> id != tried && id != opening?.template }
                .filter { id -> retemplated(opening, id, brief) != null }

        /** 片头要求说得含糊时的提示。 */
        fun vagueOpeningAdvice(opening: OpeningSpec?, brief: Brief): String {
            val opening = opening ?: return localized("这条片现在没有片头。想加就说「片头换成大字标题」。")
            val options = switchableOpenings(opening, brief, tried = "")
            if (options.isEmpty()) return localized("这条片的片头只能改那行字：说一句「片头文案改成「…」」。")
            val names = options.joinToString(localized("、"))
            return localized("片头想换成哪种？这条片现在能换的有：%s。说一句「片头换成%s」就行。想改片头那行字就说「片头文案改成「…」」。", names, options.first())
        }

        /** 换片头模板没换成时的整句提示。 */
        fun openingSwitchFailure(target: String, opening: OpeningSpec?, brief: Brief): String {
            val kept = if (opening == null) {
                localized("这条片本来就没有片头。")
            } else {
                val name = OpeningSummary.of(opening).trim()
                // A blank summary names only the template id.
                if (name.isEmpty()) {
                    localized("先留着原来的%s。", opening.template)
                } else {
                    localized("先留着原来的%s「%s」。", opening.template, name)
                }
            }
            val options = switchableOpenings(opening, brief, target)
            val advice = if (options.isNotEmpty()) {
                localized("能换的有：%s。", options.joinToString(localized("、")))
            } else {
                localized("别的模板也一样凑不齐，这条片的片头只能改那行字：说一句「片头文案改成……」。")
            }
            return localized(
                "片头换不成「%s」：这个模板要%s，这条片的片头里没有。",
                target,
                openingNeeds(target),
            ) + kept + advice
        }

        /** 把设置类改动说成一句话；换片头没成功时附上原因。 */
        fun describeSettingChange(intent: RevisionIntent, plan: EditPlan, brief: Brief): String {
            val parts = mutableListOf<String>()
            var openingFix: String? = null
            intent.captionStyle?.let { parts += localized("把字幕换成%s", captionName(plan.captionStyleID)) }
            intent.title?.let {
                when (it) {
                    is RevisionIntent.TitleChange.Set -> {
                        // The reported title text comes from the plan rather than the intent:
                        // title card text first, then the opening's summary, and with neither it
                        // is reported as removed.
                        parts += plan.titleCard?.let { card -> localized("把标题改成「%s」", card.text) }
                            ?: plan.opening?.let { spec -> localized("把片头文案改成「%s」", OpeningSummary.of(spec)) }
                            ?: localized("去掉标题卡")
                    }

                    RevisionIntent.TitleChange.Remove -> parts += localized("去掉标题卡")
                }
            }
            when (val opening = intent.opening) {
                null -> {}
                RevisionIntent.OpeningChange.Remove -> parts += localized("去掉片头")
                is RevisionIntent.OpeningChange.Template -> if (plan.opening?.template == opening.id) {
                    parts += localized("把片头换成「%s」", opening.id)
                } else {
                    openingFix = openingSwitchFailure(opening.id, plan.opening, brief)
                }

                is RevisionIntent.OpeningChange.Text -> parts += plan.opening?.let {
                    localized("把片头文案改成「%s」", OpeningSummary.of(it))
                } ?: localized("去掉片头")
            }
            intent.captionMotion?.let {
                parts += if (plan.captionMotion == "无") {
                    localized("让字幕不再跳动")
                } else {
                    localized("把字幕动效换成%s", plan.captionMotion)
                }
            }
            intent.denoise?.let { parts += if (it) localized("把环境噪声压一压") else localized("关掉降噪") }
            // Only a positive level reads as louder; zero or negative reads as quieter.
            intent.musicLevel?.let { parts += if (it > 0) localized("把音乐调大一点") else localized("把音乐调小一点") }
            intent.captionShift?.let {
                // -2 and 2 mean the bottom and top ends, and 0 means a reset; any other value is
                // described only by the direction of its sign.
                parts += when (it) {
                    -2 -> localized("把字幕移到底部")
                    0 -> localized("把字幕位置复位")
                    2 -> localized("把字幕移到顶部")
                    else -> if (it < 0) localized("把字幕往下挪") else localized("把字幕往上挪")
                }
            }
            when (val music = intent.music) {
                null -> {}
                RevisionIntent.MusicChange.Remove -> parts += localized("去掉配乐")
                is RevisionIntent.MusicChange.Mood -> {
                    val mood = music.text.trim()
                    // The trimmed mood must equal the plan's style description exactly, or the
                    // music is reported as unchanged.
                    parts += if (plan.music?.styleDescription == mood) {
                        localized("把配乐换成「%s」", mood)
                    } else {
                        localized("配乐没换成，先留着原来那条")
                    }
                }
            }
            val done = parts.takeIf { it.isNotEmpty() }
                ?.let { localized("已%s，内容没动。", it.joinToString(localized("、"))) }
            // When some changes applied and the opening switch failed, the success sentence comes
            // first and the failure explanation follows on its own line.
            if (done != null && openingFix != null) return "$done\n$openingFix"
            return openingFix ?: done ?: localized("设置没变，内容没动。")
        }

        /**
         * Unrecognised ids fall back to the clean white style name.
         */
        fun captionName(id: String): String = when (id) {
            "none" -> "不加字幕"
            "bar" -> "黑底条"
            "bold" -> "黄底大字"
            else -> "干净白字"
        }

        /** 按相邻片段是否同属一句话分组；第二项是这些片段在 merged 里的下标。 */
        internal fun segmentGroups(plan: EditPlan, merged: List<Clip>): List<Pair<List<Int>, List<Int>>> {
            val groups = mutableListOf<Pair<List<Int>, MutableList<Int>>>()
            for (i in merged.indices) {
                val idx = plan.sentenceSegmentIndices(merged[i])
                val last = groups.lastOrNull()
                // Only adjacent clips with the same non-empty index list share a group; a clip
                // whose list is empty always starts its own group.
                if (last != null && idx.isNotEmpty() && last.first == idx) {
                    last.second += i
                } else {
                    groups += Pair(idx, mutableListOf(i))
                }
            }
            return groups
        }
    }
}
