/*
 * Maps free-text music requests to one of four built-in moods, then derives file names and
 * resource paths from the mood id. isNone filters out requests for no music. mood scans keyword
 * lists and falls back to CALM. fileName and resourcePath turn CALM into "calm.m4a" and
 * "tracks/calm.m4a".
 */
package dordarex.session

/**
 * 内置配乐。
 */
object MusicLibrary {

    /** 配乐资源所在的目录。 */
    const val directory = "tracks"

    enum class Mood(val id: String, val displayName: String) {
        UPBEAT("upbeat", "轻快"),
        CALM("calm", "舒缓"),
        EPIC("epic", "激昂"),
        WARM("warm", "温暖");

        companion object {
            /**
             * Matches on id, not display name; an unknown id gives null.
             */
            fun named(id: String): Mood? = entries.firstOrNull { it.id == id }
        }
    }

    /** 判断意图是不是"不配乐"。 */
    fun isNone(mood: String): Boolean {
        val m = mood.trim().lowercase()
        if (m in setOf("", "无", "不配乐", "不配", "none", "no")) return true
        // A negating prefix needs a music word too, so "不要配乐" returns true; input is lowercased
        // first, so "BGM" counts.
        if (m.startsWith("无") || m.startsWith("不") || m.startsWith("没")) {
            if (m.contains("配乐") || m.contains("音乐") || m.contains("bgm")) return true
        }
        return false
    }

    /** 把用户意图映成最合适的一首。 */
    fun mood(description: String): Mood {
        val d = description.lowercase()
        val table: List<Pair<Mood, List<String>>> = listOf(
            Mood.UPBEAT to listOf("轻快", "欢快", "活泼", "阳光", "明快", "快乐", "跳跃",
                "upbeat", "happy", "cheerful", "fun", "energetic", "bright"),
            Mood.EPIC to listOf("激昂", "大气", "史诗", "壮阔", "燃", "澎湃", "震撼",
                "epic", "cinematic", "powerful", "dramatic", "grand"),
            Mood.WARM to listOf("温暖", "治愈", "温馨", "感动", "怀旧", "柔软",
                "warm", "heartwarming", "nostalgic", "gentle", "cozy"),
            Mood.CALM to listOf("舒缓", "平静", "安静", "轻柔", "放松", "宁静", "悠闲",
                "calm", "relaxed", "ambient", "peaceful", "chill", "soft"),
        )
        // Entries are tried in table order, so "happy and calm" yields UPBEAT; text matching
        // nothing, including empty text, yields CALM.
        return table.firstOrNull { (_, kws) -> kws.any { it in d } }?.first ?: Mood.CALM
    }

    /** 意图 → 这次配乐的文件名（和资源同名）。 */
    fun trackFor(mood: String): String = fileName(mood(mood))

    fun fileName(mood: Mood): String = "${mood.id}.m4a"

    fun resourcePath(mood: Mood): String = "$directory/${fileName(mood)}"
}
