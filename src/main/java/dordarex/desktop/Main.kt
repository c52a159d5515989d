/*
 * Starts the desktop app. Before any UI exists, it copies a proxy from environment variables into
 * JVM system properties. If an API key variable is set and the account store is empty, it also
 * seeds one MiniMax account bound to the director and editor roles. It then builds a single AppEnv
 * and opens one Compose window that renders App. Closing the window asks env how many projects are
 * busy: a non-zero count opens a confirmation dialog, while zero goes straight to quit, which
 * closes env and then exits.
 */
package dordarex.desktop

import dordarex.brain.capabilities.Account
import dordarex.brain.capabilities.Bindings
import dordarex.brain.capabilities.RoleBinding
import dordarex.brain.capabilities.VendorCatalog
import dordarex.brain.capabilities.VendorID
import dordarex.desktop.platform.DpapiSecretStore
import dordarex.desktop.platform.FileAccountStore
import dordarex.desktop.ui.App
import dordarex.desktop.ui.AppEnv
import dordarex.desktop.ui.Paper
import dordarex.desktop.ui.PaperButton
import dordarex.desktop.ui.PaperTheme
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.ApplicationScope
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.application
import androidx.compose.ui.window.rememberWindowState
import java.net.URI
import kotlin.uuid.ExperimentalUuidApi
import kotlin.uuid.Uuid

fun main() {
    // 环境代理 → JVM 系统属性（Java 不读代理环境变量）。HTTPS_PROXY 优先，只补没显式配置过的。
    (System.getenv("HTTPS_PROXY") ?: System.getenv("HTTP_PROXY"))?.let { applyProxyProperty(it) }

    // DORDAREX_API_KEY：账号库为空时用它建一个 MiniMax 账号；已有账号不覆盖。
    System.getenv("DORDAREX_API_KEY")?.takeIf { it.isNotBlank() }?.let { seedMiniMaxAccount(it) }

    // This one AppEnv is shared by the window content, the busy check and quit, and in this file
    // it is closed only through quit.
    val env = AppEnv()
    application {
        // 退出守护：还有项目在处理时关窗口，先记下数量并弹确认框。
        var confirmQuit by remember { mutableStateOf(0) }
        // 窗口图标，取自 classpath。
        val appIcon = painterResource("dordarex-icon.png")
        val windowState = rememberWindowState(width = 1120.dp, height = 820.dp)
        // For example, busy = 2 sets confirmQuit to 2, which shows a dialog saying 2 projects are
        // processing, while busy = 0 quits at once.
        Window(
            onCloseRequest = {
                val busy = env.busyProjectCount()
                if (busy > 0) confirmQuit = busy else quit(env, this@application)
            },
            state = windowState,
            title = "爱剪 DordaRex ${BuildInfo.version}",
            icon = appIcon,
        ) {
            App(env)
            // confirmQuit is both the dialog's visibility flag and the count it shows, so
            // resetting it to 0 hides the dialog and keeps the app running.
            if (confirmQuit > 0) {
                PaperTheme {
                    // Dismissing the dialog and pressing the confirm button both keep the app
                    // open; only the "仍要退出" button calls quit.
                    AlertDialog(
                        onDismissRequest = { confirmQuit = 0 },
                        confirmButton = { PaperButton(onClick = { confirmQuit = 0 }) { Text("继续创作") } },
                        dismissButton = { TextButton(onClick = { quit(env, this@application) }) { Text("仍要退出") } },
                        title = { Text("确认退出？") },
                        text = { Text("还有 ${confirmQuit} 个项目在处理，关掉就中断了。") },
                        containerColor = Paper.background,
                        titleContentColor = Paper.ink,
                        textContentColor = Paper.ink,
                    )
                }
            }
        }
    }
}

/** 账号库为空时，用给定密钥建一个 MiniMax 账号并绑定其首个推荐模型。 */
@OptIn(ExperimentalUuidApi::class)
private fun seedMiniMaxAccount(key: String) {
    val store = FileAccountStore(DpapiSecretStore())
    // Migration runs before accounts() is read, so the emptiness check sees the store as it is
    // after any migration.
    store.migrateIfNeeded()
    if (store.accounts().isNotEmpty()) return // 已有账号：不覆盖
    val vendor = VendorCatalog.vendor(VendorID.MINIMAX)
    val account = Account(
        id = Uuid.random().toString(),
        vendorID = VendorID.MINIMAX,
        label = vendor.displayName,
    )
    // first() throws if the vendor lists no suggested models.
    val binding = RoleBinding(account.id, vendor.suggestedModels.first().id)
    store.setApiKey(account.id, key)
    store.saveAccounts(listOf(account))
    // Only director and editor are set here; any other roles keep whatever defaults Bindings gives
    // them.
    store.saveBindings(Bindings(director = binding, editor = binding)) // 前两个角色用同一绑定
}

/** 代理地址转 JVM 属性：http/https 都配上，不覆盖已显式配置的属性。 */
private fun applyProxyProperty(url: String) {
    // A malformed URL makes URI throw, and runCatching turns that into a silent return.
    val uri = runCatching { URI(url) }.getOrNull() ?: return
    // A value without a scheme, such as "host:3128", parses as an opaque URI with a null host and
    // is ignored.
    val host = uri.host ?: return
    val port = if (uri.port > 0) uri.port.toString() else "8080"
    for (scheme in listOf("http", "https")) {
        // Host and port are written together only when proxyHost is unset, so an explicit
        // proxyHost setting keeps its own port as well.
        if (System.getProperty("$scheme.proxyHost") == null) {
            System.setProperty("$scheme.proxyHost", host)
            System.setProperty("$scheme.proxyPort", port)
        }
    }
}

private fun quit(env: AppEnv, scope: ApplicationScope) {
    // env is closed before exitApplication on both exit paths: a close with no busy projects, and
    // the dialog's quit button.
    env.close()
    scope.exitApplication()
}
