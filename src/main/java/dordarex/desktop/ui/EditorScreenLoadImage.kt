package dordarex.desktop.ui

import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.toComposeImageBitmap
import java.io.File
import org.jetbrains.skia.Image

/** The image in [file] rendered as a Compose [ImageBitmap], or `null` when it cannot be read or decoded. */
internal fun loadImageBitmap(file: File): ImageBitmap? = runCatching {
    // Both an unreadable file and bytes that fail to decode throw here; runCatching turns either
    // into null.
    Image.makeFromEncoded(file.readBytes()).toComposeImageBitmap()
}.getOrNull()
