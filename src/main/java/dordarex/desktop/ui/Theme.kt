/*
 * Builds a paper-look Material 3 theme from Paper colours and a serif font chosen at startup, plus
 * small widgets in the same colours. PaperTheme installs the colour scheme and type scale.
 * PaperButton and paperInputColors read Paper colours directly, not from the scheme, so they look
 * the same outside PaperTheme. Tag takes its text style from the theme.
 */
package dordarex.desktop.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextFieldColors
import androidx.compose.material3.Typography
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.platform.Typeface
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.jetbrains.skia.FontMgr
import org.jetbrains.skia.FontStyle

/** 宋体优先（中文），失败退到衬线。纸张风格全靠色板，不引外部字体文件。 */
val Songti: FontFamily =
    runCatching {
        val mgr = FontMgr.default
        // Names are tried in list order, and the first family the system font manager matches is
        // used.
        val tf =
            listOf("Songti SC", "SimSun", "NSimSun", "STSong")
                .firstNotNullOfOrNull { name -> mgr.matchFamilyStyle(name, FontStyle.NORMAL) }
        // If no name matches, tf is null and the block yields null, which falls through to
        // FontFamily.Serif, the same result as a thrown exception.
        tf?.let { FontFamily(Typeface(it)) }
    }.getOrNull() ?: FontFamily.Serif

/**
 * Maps Paper colours onto light-scheme roles; roles not listed keep their lightColorScheme
 * defaults. Error shares the red pen colour with secondary.
 */
private val scheme =
    lightColorScheme(
        primary = Paper.ink,
        onPrimary = Paper.background,
        secondary = Paper.redPen,
        background = Paper.background,
        onBackground = Paper.ink,
        surface = Paper.background,
        onSurface = Paper.ink,
        surfaceVariant = Paper.card,
        onSurfaceVariant = Paper.ink,
        outline = Paper.rule,
        error = Paper.redPen,
    )

/**
 * Only these six styles are replaced, and every other Typography slot keeps its default. Only
 * bodyLarge uses Songti. labelMedium carries Paper.muted, so text in that style is muted unless a
 * colour is passed explicitly.
 */
private val typography =
    Typography(
        bodyLarge =
            TextStyle(
                fontFamily = Songti,
                fontSize = 17.sp,
                lineHeight = 28.sp,
            ),
        bodyMedium =
            TextStyle(
                fontFamily = FontFamily.SansSerif,
                fontSize = 14.sp,
                lineHeight = 22.sp,
            ),
        titleLarge =
            TextStyle(
                fontFamily = FontFamily.SansSerif,
                fontSize = 20.sp,
            ),
        titleMedium =
            TextStyle(
                fontFamily = FontFamily.SansSerif,
                fontSize = 16.sp,
            ),
        labelMedium =
            TextStyle(
                fontFamily = FontFamily.SansSerif,
                fontSize = 12.sp,
                color = Paper.muted,
            ),
        labelLarge =
            TextStyle(
                fontFamily = FontFamily.SansSerif,
                fontSize = 14.sp,
            ),
    )

@Composable
fun PaperTheme(content: @Composable () -> Unit) {
    // The scheme and type scale are built once as file-level values and reused on every
    // composition.
    MaterialTheme(colorScheme = scheme, typography = typography, content = content)
}

/** 墨色底、纸色字；禁用时为浅线色底、灰字。 */
@Composable
fun PaperButton(
    onClick: () -> Unit,
    enabled: Boolean = true,
    modifier: Modifier = Modifier,
    content: @Composable androidx.compose.foundation.layout.RowScope.() -> Unit,
) {
    Button(
        onClick = onClick,
        enabled = enabled,
        shape = RoundedCornerShape(6.dp),
        colors = ButtonDefaults.buttonColors(
            containerColor = Paper.ink,
            contentColor = Paper.background,
            disabledContainerColor = Paper.rule,
            disabledContentColor = Paper.muted,
        ),
        modifier = modifier,
    ) {
        // Sets the text style colour to the same values as the content colours above, so Text
        // inside gets an explicit colour that follows the enabled flag, while copy keeps the other
        // fields of the current style.
        CompositionLocalProvider(
            LocalTextStyle provides LocalTextStyle.current.copy(
                color = if (enabled) Paper.background else Paper.muted,
            ),
        ) { content() }
    }
}

/** 底部输入框的纸面配色：墨色边框、红笔光标、淡一些的提示字。 */
@Composable
fun paperInputColors(): TextFieldColors = OutlinedTextFieldDefaults.colors(
    cursorColor = Paper.redPen,
    focusedBorderColor = Paper.ink,
    unfocusedBorderColor = Paper.rule,
    focusedPlaceholderColor = Paper.muted.copy(alpha = 0.6f),
    unfocusedPlaceholderColor = Paper.muted.copy(alpha = 0.6f),
)

/** 小标签：给定底色的圆角小块，小一号字。 */
@Composable
fun Tag(text: String, color: Color) {
    // Background is applied before padding, so the coloured rounded block surrounds the padding.
    // The text colour comes from labelMedium, not from color.
    Text(
        text,
        modifier = Modifier.background(color, RoundedCornerShape(4.dp)).padding(horizontal = 6.dp, vertical = 2.dp),
        style = MaterialTheme.typography.labelMedium,
    )
}
