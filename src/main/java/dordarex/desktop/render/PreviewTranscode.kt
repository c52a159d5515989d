package dordarex.desktop.render

/** Settings for preview-quality transcodes. */
internal object PreviewTranscode {
    /**
     * Example: a 1920×1080 source becomes 640×360; one already within 640 keeps its size.
     */
    const val maxEdge = 640

    /**
     * ffmpeg scale filter: caps both edges at [maxEdge], keeps the aspect
     * ratio and rounds to even dimensions.
     */
    const val scaleFilter =
        "scale=w='min($maxEdge,iw)':h='min($maxEdge,ih)':" +
            "force_original_aspect_ratio=decrease:force_divisible_by=2"
}
