package dordarex.desktop.ui

import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.toComposeImageBitmap
import java.io.File
import org.jetbrains.skia.Image

/** Decodes a shot frame image; null if the file can't be read or decoded. */
internal fun loadShotThumbnail(file: File): ImageBitmap? =
  runCatching {
    // Any read or decode exception yields null, so a missing or corrupt frame never throws.
    Image.makeFromEncoded(file.readBytes()).toComposeImageBitmap()
  }.getOrNull()
