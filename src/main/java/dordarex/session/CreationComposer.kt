package dordarex.session

/**
 * The platform composition seam: scenes' narration + illustrations + a caption
 * style → a playable draft, written to [outputPath].
 */
interface CreationComposer {
    /**
     * musicFile may be null; the draft is written to outputPath, not returned.
     */
    suspend fun compose(
        inputs: List<CreationSceneInput>,
        captionStyleID: String,
        workDirectory: String,
        musicFile: String?,
        outputPath: String,
    )
}
