/*
 * Shows a modal dialog that walks the user through the pages from OnboardingPage.all() one at a
 * time. OnboardingDialog keeps the current page index as remembered state. The main button moves
 * to the next page, or calls onFinish on the last page. The skip button calls onFinish on every
 * page except the last, and so does any dismiss request. Each page is drawn by OnboardingPageView
 * inside a crossfade keyed on the index, with a row of dots below it marking the position.
 */
package dordarex.desktop.ui

import dordarex.desktop.platform.HelpLink
import androidx.compose.animation.Crossfade
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog

/** 欢迎引导对话框：逐页展示 OnboardingPage。 */
@Composable
fun OnboardingDialog(onFinish: () -> Unit) {
    // The page list is remembered, so it is built once when the dialog enters composition rather
    // than on every recomposition.
    val pages = remember { OnboardingPage.all() }
    // The index starts at 0 and only grows by one through onNext. It cannot pass lastIndex,
    // because on the last page onNext calls onFinish instead of incrementing.
    var index by remember { mutableStateOf(0) }
    // For example, with three pages lastIndex is 2, so isLast is true only while index is 2.
    val isLast = index == pages.lastIndex
    Dialog(onDismissRequest = onFinish) {
        Surface(shape = RoundedCornerShape(12.dp), color = Paper.background) {
            Column(Modifier.width(560.dp).height(620.dp)) {
                // 顶栏：非末页显示"跳过"
                Row(
                    Modifier.fillMaxWidth().height(56.dp).padding(horizontal = 12.dp),
                    horizontalArrangement = Arrangement.End,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Skip is hidden on the last page, where the main button already finishes the
                    // flow.
                    if (!isLast) {
                        TextButton(onClick = onFinish) {
                            Text("跳过", color = Paper.muted, fontSize = 14.sp)
                        }
                    }
                }

                // 页面内容，切换时淡入淡出过渡。
                Crossfade(targetState = index, modifier = Modifier.weight(1f)) { i ->
                    OnboardingPageView(pages[i])
                }

                // 页面指示点
                Row(
                    Modifier.fillMaxWidth().padding(vertical = 16.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.CenterHorizontally),
                ) {
                    // There is one dot per page. Only the dot at the current index is filled with
                    // ink, and the rest use the rule colour.
                    for (i in pages.indices) {
                        Box(
                            Modifier.size(6.dp)
                                .background(if (i == index) Paper.ink else Paper.rule, CircleShape),
                        )
                    }
                }

                // 按钮：末页显示"开始"，其余页"下一步"
                val onNext: () -> Unit =
                    remember(isLast, onFinish) { { if (isLast) onFinish() else index++ } }
                // The onNext lambda is remembered with isLast and onFinish as keys. It is rebuilt
                // when the dialog reaches the last page, so the button never keeps incrementing
                // once it should finish.
                PaperButton(
                    onClick = onNext,
                    modifier =
                        Modifier.align(Alignment.CenterHorizontally)
                            .widthIn(max = 320.dp)
                            .fillMaxWidth()
                            .padding(horizontal = 32.dp)
                            .padding(bottom = 28.dp),
                ) {
                    // The label follows the same isLast test as onNext, so the text always matches
                    // what a click does.
                    Text(if (isLast) "开始" else "下一步", fontSize = 16.sp)
                }
            }
        }
    }
}

/** 单页内容：大字符/封面 + 标题 + 说明。 */
@Composable
private fun OnboardingPageView(page: OnboardingPage) {
    // Vertical scrolling lets long detail text fit inside the fixed 620 dp dialog height. When the
    // content is shorter, it stays centred vertically.
    Column(
        Modifier.fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 32.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // A page without a glyph shows the cover image. Both branches are 180 dp tall, so the
        // title sits at the same height either way.
        if (page.glyph == null) {
            Image(
                painter = painterResource("cover.png"),
                contentDescription = null,
                modifier =
                    Modifier.widthIn(max = 260.dp)
                        .fillMaxWidth()
                        .height(180.dp),
            )
        } else {
            Box(Modifier.height(180.dp), contentAlignment = Alignment.Center) {
                Text(page.glyph, fontSize = 72.sp, color = Paper.redPen, fontFamily = Songti)
            }
        }
        Text(
            page.title,
            fontSize = 28.sp,
            fontFamily = Songti,
            color = Paper.ink,
            textAlign = TextAlign.Center,
            lineHeight = 36.sp,
        )
        Text(
            page.detail,
            style = MaterialTheme.typography.bodyMedium,
            color = Paper.muted,
            fontSize = 16.sp,
            lineHeight = 24.sp,
            textAlign = TextAlign.Center,
        )
        // The link appears only when both the title and the URL are present. The null check
        // smart-casts both to non-null for the code below.
        if (page.linkTitle != null && page.linkURL != null) {
            // The click handler is keyed on the page, so it is rebuilt only when a different page
            // is shown.
            val onClick = remember(page) { { HelpLink.open(page.linkURL) } }
            Text(
                text = page.linkTitle,
                modifier = Modifier.clickable(onClick = onClick).padding(8.dp),
                fontSize = 14.sp,
                color = Paper.redPen,
            )
        }
    }
}
