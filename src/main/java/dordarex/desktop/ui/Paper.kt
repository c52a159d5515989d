/*
 * Holds the app's fixed ARGB colors as named constants in one object, read directly wherever a
 * palette color is needed.
 */
package dordarex.desktop.ui

import androidx.compose.ui.graphics.Color

/** The app's paper-style color palette. */
object Paper {
  val background = Color(0xFFFBF9F4)
  val ink = Color(0xFF1E1C1A)
  val highlight = Color(0xFFFFE86B)
  val redPen = Color(0xFFC4342B)
  val player = Color(0xFF0F0E0D)
  val muted = Color(0xFF6F6A62)
  val rule = Color(0xFFDDD8CC)
  val card = Color(0xFFF2EFE7)
}
