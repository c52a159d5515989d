package dordarex.session

/**
 * 这次用哪首配乐。
 */
sealed class MusicSource {
    /** 内置配乐。 */
    data class Library(val mood: MusicLibrary.Mood) : MusicSource()

    /** 工作目录里的文件。 */
    data class WorkFile(val fileName: String) : MusicSource()
}
