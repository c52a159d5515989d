/*
 * Top-level composable that owns navigation: a Screen value picks the page, and the project list
 * is held here and re-read from env.store on return. Pages never set the screen themselves; they
 * call open, back or onSliceApproved, which swap the Screen value. The idea, settings and
 * onboarding dialogs draw on top of whatever page is showing.
 */
package dordarex.desktop.ui

import dordarex.protocol.Project
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier

/**
 * 应用外壳：纸色主题，按 [Screen] 在项目列表、口播剪辑、AI 创作、vlog 与切片批次之间切换；
 * 首次启动先弹欢迎引导。会话跨页面保留，返回列表不丢弃，只有删除项目才 forget。
 */
@Composable
fun App(env: AppEnv) {
    PaperTheme {
        Surface(Modifier.fillMaxSize(), color = Paper.background) {
            var screen by remember { mutableStateOf<Screen>(Screen.Projects) }
            // Read once on first composition, so later store changes only show after back or the
            // list's onReload.
            var projects by remember { mutableStateOf(env.store.load()) }
            // Read once; onboarding keeps showing until onFinish writes the flag, so it comes back
            // on the next launch if the app closes first.
            var showOnboarding by remember { mutableStateOf(!UiPrefs.onboardingShown) }
            var showIdea by remember { mutableStateOf(false) }
            // 设置对话框由此打开。
            var showSettings by remember { mutableStateOf(false) }
            val onSettings: () -> Unit = { showSettings = true }

            // 按项目类型进对应的页面。
            val open: (Project) -> Unit = { p ->
                screen = when (p.kind) {
                    "creation" -> Screen.CreationEditor(p)
                    "footage" -> Screen.FootageEditor(p)
                    else -> Screen.Editor(p)
                }
            }
            // 回到列表时重读项目，页面里的改动（新版本、切片）都能看到。
            val back: () -> Unit = {
                projects = env.store.load()
                screen = Screen.Projects
            }

            // s is a local copy because screen is a delegated property, which Kotlin cannot
            // smart-cast to reach s.project.
            when (val s = screen) {
                Screen.Projects -> ProjectsScreen(
                    env = env,
                    projects = projects,
                    onOpen = open,
                    onReload = { projects = env.store.load() },
                    onNewIdea = { showIdea = true },
                    onSettings = onSettings,
                )
                is Screen.Editor -> EditorScreen(
                    env.session(s.project),
                    onBack = back,
                    onSliceApproved = { screen = Screen.Batch },
                    env = env,
                )
                is Screen.CreationEditor -> CreationScreen(env, s.project, onBack = back, onSettings = onSettings)
                is Screen.FootageEditor -> FootageScreen(env, s.project, onBack = back, onSettings = onSettings)
                // Reached only through onSliceApproved; env.activeBatch is read on every
                // recomposition rather than carried in the Screen value.
                Screen.Batch -> {
                    val batch = env.activeBatch
                    // 没有批次可看就回列表（在效果里切，不在组合中改状态）。
                    if (batch != null) SliceBatchScreen(env, batch, onBack = back, onOpen = open)
                    else LaunchedEffect(Unit) { back() }
                }
            }

            // Saving closes the dialog and opens the new project at once; the list itself reloads
            // only when that page calls back.
            if (showIdea) {
                CreationIdeaDialog(
                    onClose = { showIdea = false },
                    onSave = { text ->
                        showIdea = false
                        open(env.newCreationProject(text))
                    },
                )
            }
            if (showSettings) SettingsDialog(env, onClose = { showSettings = false })
            if (showOnboarding) {
                // The flag is persisted before the dialog hides, so only a finished onboarding
                // counts.
                OnboardingDialog(onFinish = {
                    UiPrefs.onboardingShown = true
                    showOnboarding = false
                })
            }
        }
    }
}
