/*
 * Draws contact-sheet entries into one JPEG: each entry's image is scaled to cover a square tile,
 * tiles fill a grid row by row, and each tile gets a translucent label with the alias and shot
 * index. build runs on the IO dispatcher and calls drawFilled then drawLabel for each entry on one
 * shared Graphics2D. It then disposes that context and passes the image to encode.
 */
package dordarex.desktop.platform

import dordarex.brain.ContactSheet
import dordarex.brain.ContactSheetBuilder
import dordarex.brain.ContactSheetEntry
import java.awt.AlphaComposite
import java.awt.Color
import java.awt.Font
import java.awt.Graphics2D
import java.awt.RenderingHints
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import javax.imageio.IIOImage
import javax.imageio.ImageIO
import javax.imageio.ImageWriteParam
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * JVM 接触印相实现：Java2D 拼图，每行 3 格。
 */
class ContactSheetPainter(private val tile: Int = ContactSheet.tile) : ContactSheetBuilder {

    companion object {
        const val fontName = "Microsoft YaHei"
        const val jpegQuality = 0.70f
        private val background = Color(15, 15, 15)
    }

    /**
     * Returns null for an empty list or when encode yields no bytes.
     */
    override suspend fun build(entries: List<ContactSheetEntry>): ByteArray? = withContext(Dispatchers.IO) {
        if (entries.isEmpty()) return@withContext null
        val rows = ContactSheet.rows(entries.size)
        val width = ContactSheet.columns * tile
        val height = rows * tile
        // The image has no alpha channel, so the background fill sets every pixel that no frame
        // covers.
        val sheet = BufferedImage(width, height, BufferedImage.TYPE_INT_RGB)
        val g = sheet.createGraphics()
        try {
            g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR)
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
            g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON)
            g.color = background
            g.fillRect(0, 0, width, height)

            entries.forEachIndexed { i, entry ->
                val x = (i % ContactSheet.columns) * tile
                // If columns were 3, entry 4 would land at column 1, row 1.
                val y = (i / ContactSheet.columns) * tile
                // An absent path, an unreadable file or a read exception leaves frame null, so the
                // tile keeps the background but still gets its label.
                val frame = runCatching { File(entry.imagePath).takeIf { it.isFile }?.let { ImageIO.read(it) } }.getOrNull()
                if (frame != null) drawFilled(g, frame, x, y)
                drawLabel(g, "${entry.alias} ⟦${entry.shot.index}⟧", x, y)
            }
        } finally {
            g.dispose()
        }
        encode(sheet)
    }

    private fun drawFilled(g: Graphics2D, frame: BufferedImage, x: Int, y: Int) {
        // Cover scaling: a tile of 300 and a 600x400 frame give scale 0.75 and size 450x300, drawn
        // 75 px left of the tile and clipped.
        val scale = maxOf(tile.toDouble() / frame.width, tile.toDouble() / frame.height)
        val w = (frame.width * scale).toInt().coerceAtLeast(1)
        val h = (frame.height * scale).toInt().coerceAtLeast(1)
        val clip = g.clip
        // Clipping keeps overflow out of neighbouring tiles, and the old clip is restored
        // afterwards.
        g.clipRect(x, y, tile, tile)
        g.drawImage(frame, x + (tile - w) / 2, y + (tile - h) / 2, w, h, null)
        g.clip = clip
    }

    private fun drawLabel(g: Graphics2D, text: String, x: Int, y: Int) {
        val font = Font(fontName, Font.BOLD, 26)
        g.font = font
        val fm = g.fontMetrics
        val pad = 8
        val boxW = fm.stringWidth(text) + pad * 2
        val boxH = fm.height + pad
        val composite = g.composite
        // Fills a 65% opaque black box; restoring the composite keeps the text and later frames
        // opaque.
        g.composite = AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.65f)
        g.color = Color.BLACK
        g.fillRect(x + pad, y + pad, boxW, boxH)
        g.composite = composite
        g.color = Color.WHITE
        g.drawString(text, x + pad + 8, y + pad + 4 + fm.ascent)
    }

    private fun encode(image: BufferedImage): ByteArray? {
        val writer = ImageIO.getImageWritersByFormatName("jpeg").let {
            // Yields null instead of throwing when no JPEG writer is available.
            if (!it.hasNext()) return null
            it.next()
        }
        val out = ByteArrayOutputStream()
        try {
            // use closes the stream, which flushes it into out before toByteArray, and dispose
            // runs even if writing throws.
            ImageIO.createImageOutputStream(out).use { stream ->
                writer.output = stream
                val param = writer.defaultWriteParam
                param.compressionMode = ImageWriteParam.MODE_EXPLICIT
                param.compressionQuality = jpegQuality
                writer.write(null, IIOImage(image, null, null), param)
            }
        } finally {
            writer.dispose()
        }
        return out.toByteArray().takeIf { it.isNotEmpty() }
    }
}
