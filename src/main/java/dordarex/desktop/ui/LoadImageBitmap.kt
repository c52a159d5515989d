/*
 * Decodes an image file's bytes into a Compose bitmap for display.
 */
package dordarex.desktop.ui

import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.toComposeImageBitmap

import java.io.File

import kotlinx.coroutines.CoroutineScope

import org.jetbrains.skia.Image

/**
 * Any failure to read or decode the file is swallowed and returns null.
 */
suspend fun CoroutineScope.loadImageBitmap(file: File): ImageBitmap? =
    runCatching { Image.makeFromEncoded(file.readBytes()).toComposeImageBitmap() }.getOrNull()
