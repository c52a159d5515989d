/*
 * Settings dialog for model accounts, role and capability routing, the speech model and updates,
 * plus pure helpers that build the values it saves. The dialog keeps in-memory copies of accounts
 * and bindings read from env.accounts. Account writes go to the store and are followed by reload,
 * while binding changes go through saveBindings, which writes the store and then the copy. The
 * helpers only return new Account or Bindings values, so callers decide when anything is
 * persisted. AccountEditor edits a private working copy that reaches the store only on test or
 * save, and its fetch and probe runners get its state holders and run in the editor's coroutine
 * scope.
 */
@file:OptIn(ExperimentalUuidApi::class)

package dordarex.desktop.ui

import dordarex.brain.capabilities.Account
import dordarex.brain.capabilities.Bindings
import dordarex.brain.capabilities.Capability
import dordarex.brain.capabilities.CapabilityManifest
import dordarex.brain.capabilities.ProbeResult
import dordarex.brain.capabilities.RoleBinding
import dordarex.brain.capabilities.TrialQuota
import dordarex.brain.capabilities.Vendor
import dordarex.brain.capabilities.VendorCatalog
import dordarex.desktop.BuildInfo
import dordarex.desktop.platform.FileAccountStore
import dordarex.desktop.platform.HelpLink
import dordarex.desktop.platform.Updater
import dordarex.session.Role

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog

import java.io.File

import kotlin.system.exitProcess
import kotlin.uuid.ExperimentalUuidApi
import kotlin.uuid.Uuid

import kotlinx.coroutines.launch

// ── 设置里的存取：账户、key、分工与能力路由都经 FileAccountStore，导演/剪辑与生成服务由
//    CapabilityManifest 从这两份存档解析出来。

/** 新账户的草稿：标签先用厂商名，接口地址留空（用厂商默认）。 */
internal fun newAccountDraft(vendor: Vendor): Account =
    Account(id = Uuid.random().toString(), vendorID = vendor.id, label = vendor.displayName)

/** 接口地址框的内容写回账户：留空即不覆盖，回到厂商默认（自定义厂商则没有地址）。 */
internal fun withTextBaseURL(account: Account, typed: String): Account =
    account.copy(textBaseURL = typed.trim().ifEmpty { null })

/**
 * 保存账户：先存 key，再插入或替换账户。空 key 照存，存下的空白 key 读出来就是没有，
 * 用到这个账户的活会报「账户没存上 API key」。
 */
internal fun saveAccount(store: FileAccountStore, account: Account, key: String) {
    // The key is trimmed before storing: "  abc " is stored as "abc", and an all-space key as
    // empty.
    store.setApiKey(account.id, key.trim())
    store.upsert(account)
}

/** 分工：把编导或剪辑师绑到账户的某个模型（null 为不绑）；模型为空时取账户首个文本模型。 */
internal fun bindRole(bindings: Bindings, role: Role, binding: RoleBinding?, accounts: List<Account>): Bindings =
    when (role) {
        // The when over Role is exhaustive, so a new Role entry must be handled here before this
        // compiles; the other role's binding and the routes stay as they were.
        Role.DIRECTOR -> bindings.copy(director = binding)
        Role.EDITOR -> bindings.copy(editor = binding)
    }.healed(accounts)

/** 能力路由：把某项生成能力指定给一个账户；null 为自动（探测通过的，或列表首个）。 */
internal fun routeCapability(bindings: Bindings, capability: Capability, accountID: String?): Bindings =
    bindings.copy(
        routes = if (accountID == null) bindings.routes - capability else bindings.routes + (capability to accountID),
    )

private fun roleName(role: Role): String = when (role) {
    Role.DIRECTOR -> "编导"
    Role.EDITOR -> "剪辑师"
}

/**
 * Labels for each probe status as shown by ProbeLines.
 */
private fun statusName(status: ProbeResult.Status): String = when (status) {
    ProbeResult.Status.OK -> "可用"
    ProbeResult.Status.UNAUTHORIZED -> "key 不对"
    ProbeResult.Status.NOT_ENABLED -> "没开通"
    ProbeResult.Status.FAILED -> "不通"
}

/**
 * 设置：账户（增删改、拉取模型、测试）、分工与能力路由、试用额度、语音模型、更新和帮助链接。
 * 从项目列表右上角和创作/素材页顶栏打开。
 */
@Composable
fun SettingsDialog(env: AppEnv, onClose: () -> Unit) {
    // Read once when the dialog opens; reload re-reads both after any account write.
    var accounts by remember { mutableStateOf(env.accounts.accounts()) }
    var bindings by remember { mutableStateOf(env.accounts.bindings()) }
    // 正在编辑的账户（新建时是草稿）；null 为不在编辑。
    var editing by remember { mutableStateOf<Account?>(null) }
    // Called after save, test and remove so the rows show the store's current state, probe results
    // included.
    val reload = {
        accounts = env.accounts.accounts()
        bindings = env.accounts.bindings()
    }
    // Writes the store first, then the copy, so the pickers show exactly what was saved.
    val saveBindings = { nb: Bindings ->
        env.accounts.saveBindings(nb)
        bindings = nb
    }

    // Dismissing drops any open editor and its unsaved fields, since they live only in composition
    // state.
    Dialog(onDismissRequest = onClose) {
        Surface(shape = RoundedCornerShape(12.dp), color = Paper.background) {
            // Fixed size; the middle column takes the remaining height and scrolls.
            Column(Modifier.width(640.dp).height(720.dp)) {
                Row(
                    Modifier.fillMaxWidth().padding(start = 24.dp, end = 12.dp, top = 16.dp, bottom = 8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text("设置", color = Paper.ink, fontFamily = Songti, fontSize = 24.sp, modifier = Modifier.weight(1f))
                    TextButton(onClick = onClose) { Text("关闭", color = Paper.muted) }
                }
                Column(
                    Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(horizontal = 24.dp)
                        .padding(bottom = 24.dp),
                    verticalArrangement = Arrangement.spacedBy(20.dp),
                ) {
                    SettingsSection("账户") {
                        // Local copy for the smart cast, as editing is a delegated property.
                        val draft = editing
                        if (draft != null) {
                            // key 决定着编辑框的初值，换一个账户就重来一份状态。
                            key(draft.id) {
                                // onSaved reloads and leaves the editor; onTested reloads but
                                // keeps editing so the probe results can be read.
                                AccountEditor(
                                    env = env,
                                    draft = draft,
                                    onSaved = { reload(); editing = null },
                                    onTested = reload,
                                    onCancel = { editing = null },
                                )
                            }
                        } else {
                            // The empty hint shows above the add row, which is always present when
                            // not editing.
                            if (accounts.isEmpty()) {
                                Text("还没有账户。添加一个模型账户，编导和剪辑师才能干活。",
                                    style = MaterialTheme.typography.labelMedium)
                            }
                            // Editing an existing account reuses its id, so saving replaces it
                            // instead of adding a copy.
                            for (account in accounts) {
                                AccountRow(
                                    env = env,
                                    account = account,
                                    onEdit = { editing = account },
                                    onRemove = {
                                        env.accounts.removeAccount(account.id)
                                        reload()
                                    },
                                )
                            }
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                Text("添加账户：", style = MaterialTheme.typography.bodyMedium, color = Paper.ink)
                                // Each pick makes a draft with a fresh random id, so saving it
                                // adds a new account.
                                PaperPicker(
                                    current = "选厂商",
                                    options = VendorCatalog.all.map { it.displayName to it },
                                    onPick = { editing = newAccountDraft(it) },
                                )
                            }
                        }
                    }

                    SettingsSection("分工") {
                        // One row per Role entry, in declaration order.
                        for (role in Role.entries) {
                            RoleRow(role, accounts, bindings) { saveBindings(it) }
                        }
                        // Built from the current copies on each recomposition, so the in-use text
                        // follows a route change at once.
                        val manifest = CapabilityManifest(accounts, bindings)
                        for (cap in CapabilityManifest.capabilityOrder) {
                            // An account counts as capable when its vendor declares a service for
                            // this capability.
                            val capable = accounts.filter { it.vendor.services[cap] != null }
                            // 没有哪个账户能做这项，就不列。
                            if (capable.isEmpty()) continue
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                Text(cap.displayName, style = MaterialTheme.typography.bodyMedium,
                                    color = Paper.ink, modifier = Modifier.width(72.dp))
                                // A route to an account that is gone or cannot serve this
                                // capability matches nothing and shows as automatic.
                                val pinned = capable.firstOrNull { it.id == bindings.routes[cap] }
                                // Choosing the automatic entry passes null, which removes the
                                // route.
                                PaperPicker(
                                    current = pinned?.displayLabel ?: "自动",
                                    options = listOf<Pair<String, Account?>>("自动" to null) +
                                        capable.map { it.displayLabel to it },
                                    onPick = { saveBindings(routeCapability(bindings, cap, it?.id)) },
                                )
                                Spacer(Modifier.width(12.dp))
                                // The service actually chosen for this capability after routing;
                                // null when nothing can serve it.
                                val bound = manifest.services[cap]
                                Text(
                                    if (bound != null) "现用 ${bound.vendorName} ${bound.model}" else "不可用",
                                    style = MaterialTheme.typography.labelMedium,
                                )
                            }
                        }
                    }

                    SettingsSection("语音模型") { SpeechModelRow(env) }

                    SettingsSection("更新") { UpdateRow(env) }

                    SettingsSection("帮助") {
                        Row(horizontalArrangement = Arrangement.spacedBy(16.dp)) {
                            HelpText("模型账号怎么申请", HelpLink.MODELS)
                            HelpText("使用帮助", HelpLink.SUPPORT)
                            HelpText("联系我们：${HelpLink.CONTACT_ADDRESS}", HelpLink.CONTACT)
                        }
                    }
                }
            }
        }
    }
}

/** 一节：标题、细线，下面是内容。 */
@Composable
private fun SettingsSection(title: String, content: @Composable ColumnScope.() -> Unit) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(title, style = MaterialTheme.typography.titleMedium, color = Paper.ink)
        HorizontalDivider(color = Paper.rule)
        content()
    }
}

@Composable
private fun HelpText(title: String, url: String) {
    // Clicking the text opens the url through HelpLink.open.
    Text(title, modifier = Modifier.clickable { HelpLink.open(url) }, fontSize = 14.sp, color = Paper.redPen)
}

/** 点开是一列选项的按钮；没有选项时不可点。 */
@Composable
private fun <T> PaperPicker(current: String, options: List<Pair<String, T>>, onPick: (T) -> Unit) {
    // Each picker has its own open flag, so only the clicked menu expands.
    var open by remember { mutableStateOf(false) }
    Box {
        // Disabled when there are no options, so an empty menu can never open.
        OutlinedButton(
            onClick = { open = true },
            enabled = options.isNotEmpty(),
            shape = RoundedCornerShape(6.dp),
        ) { Text("$current ▾", color = Paper.ink, maxLines = 1) }
        // Clicking outside just closes the menu without a pick.
        DropdownMenu(expanded = open, onDismissRequest = { open = false }) {
            for ((label, value) in options) {
                DropdownMenuItem(text = { Text(label) }, onClick = { open = false; onPick(value) })
            }
        }
    }
}

/** 各项能力的测试结果，一行一项。 */
@Composable
private fun ProbeLines(probes: Map<Capability, ProbeResult>) {
    // Example: an UNAUTHORIZED probe with detail "401" shows as the capability name, the key label
    // and " · 401" in red; a blank detail adds nothing, and only OK lines are muted.
    for ((cap, result) in probes) {
        Text(
            "${cap.displayName}：${statusName(result.status)}" + result.detail.takeIf { it.isNotBlank() }?.let { " · $it" }.orEmpty(),
            style = MaterialTheme.typography.labelMedium,
            color = if (result.status == ProbeResult.Status.OK) Paper.muted else Paper.redPen,
        )
    }
}

@Composable
private fun AccountRow(env: AppEnv, account: Account, onEdit: () -> Unit, onRemove: () -> Unit) {
    // Card for one saved account: label, vendor line, actions, trial quota and the last probe
    // results.
    Column(
        Modifier.fillMaxWidth().background(Paper.card, RoundedCornerShape(8.dp)).padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text(account.displayLabel, style = MaterialTheme.typography.bodyMedium, color = Paper.ink)
                // The vendor name, followed by the account's own base URL when one is set.
                Text(
                    account.vendor.displayName + (account.textBaseURL?.let { " · $it" } ?: ""),
                    style = MaterialTheme.typography.labelMedium,
                )
            }
            // 试用账户的 key 是内置的，不在这里改也不在这里测。
            if (!account.isTrial) TextButton(onClick = onEdit) { Text("编辑", color = Paper.ink) }
            // Delete is offered for every account, trial ones included.
            TextButton(onClick = onRemove) { Text("删除", color = Paper.redPen) }
        }
        if (account.isTrial) {
            // Trial accounts also show their quota usage from env.trialQuota.
            Text(TrialQuota.statusText(env.trialQuota.quota.used), style = MaterialTheme.typography.labelMedium)
        }
        // Results of the last test, one line per capability.
        ProbeLines(account.probes)
    }
}

/** 账户编辑：标签、key、接口地址、生成服务的模型；拉取可用模型、测试、保存。 */
@Composable
private fun AccountEditor(
    env: AppEnv,
    draft: Account,
    onSaved: () -> Unit,
    onTested: () -> Unit,
    onCancel: () -> Unit,
) {
    // Scope for the fetch and test runners; it is cancelled when the editor leaves composition.
    val scope = rememberCoroutineScope()
    val vendor = draft.vendor
    // Working copy of the account; every field edit copies into it, and the store sees it only on
    // test or save.
    val accountState = remember { mutableStateOf(draft) }
    // The stored key, or empty if none; held apart from the account because keys are saved through
    // setApiKey.
    val key = remember { mutableStateOf(env.accounts.apiKey(draft.id).orEmpty()) }
    // Raw field text, kept so the field shows what was typed while the account gets the trimmed
    // value or null.
    var baseURL by remember { mutableStateOf(draft.textBaseURL.orEmpty()) }
    // Shared text for runner messages; cleared before each fetch or test.
    val message = remember { mutableStateOf("") }
    val fetching = remember { mutableStateOf(false) }
    val probing = remember { mutableStateOf(false) }
    // Read once per recomposition; the handlers below read accountState.value instead, so they see
    // the latest edits.
    val account = accountState.value
    val fieldColors = OutlinedTextFieldDefaults.colors(
        focusedBorderColor = Paper.ink, unfocusedBorderColor = Paper.rule, cursorColor = Paper.redPen,
    )

    Column(
        Modifier.fillMaxWidth().background(Paper.card, RoundedCornerShape(8.dp)).padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // The heading is the vendor's name; the account's own label is edited below it.
        Text(vendor.displayName, style = MaterialTheme.typography.titleMedium, color = Paper.ink)
        OutlinedTextField(
            value = account.label,
            onValueChange = { accountState.value = accountState.value.copy(label = it) },
            label = { Text("名称") },
            singleLine = true,
            modifier = Modifier.fillMaxWidth(),
            colors = fieldColors,
        )
        // The key is masked on screen but held as plain text in this state.
        OutlinedTextField(
            value = key.value,
            onValueChange = { key.value = it },
            label = { Text("API key") },
            singleLine = true,
            visualTransformation = PasswordVisualTransformation(),
            modifier = Modifier.fillMaxWidth(),
            colors = fieldColors,
        )
        // 厂商没有固定接口（自定义）或这个账户已另填了地址时，才给地址框。
        if (vendor.textBaseURL == null || draft.textBaseURL != null) {
            // The condition uses draft, not the working copy, so clearing the address while typing
            // does not hide the field.
            OutlinedTextField(
                value = baseURL,
                onValueChange = {
                    baseURL = it
                    accountState.value = withTextBaseURL(accountState.value, it)
                },
                label = { Text("接口地址") },
                placeholder = { Text(vendor.textBaseURL ?: "https://…/v1") },
                singleLine = true,
                modifier = Modifier.fillMaxWidth(),
                colors = fieldColors,
            )
        }
        // 生成服务（出图、配音…）用哪个模型：厂商默认加上拉取到的。
        for (cap in CapabilityManifest.capabilityOrder) {
            // Only capabilities this account can offer a model for get a row.
            val choices = account.serviceModelChoices(cap)
            if (choices.isEmpty()) continue
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(cap.displayName, style = MaterialTheme.typography.bodyMedium, color = Paper.ink,
                    modifier = Modifier.width(72.dp))
                // Picking a model sets an override for this capability, replacing any earlier one
                // for it.
                PaperPicker(
                    current = account.serviceModel(cap).orEmpty(),
                    options = choices.map { it to it },
                    onPick = { model ->
                        accountState.value = accountState.value.copy(
                            modelOverrides = accountState.value.modelOverrides + (cap to model),
                        )
                    },
                )
            }
        }
        // The account's own address wins over the vendor default; a custom vendor with no typed
        // address gives null, which disables fetching.
        val fetchBase = account.textBaseURL ?: vendor.textBaseURL
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Fetch and test disable each other, so only one runner writes to the shared states at
            // a time.
            OutlinedButton(
                onClick = {
                    val base = fetchBase ?: return@OutlinedButton
                    fetching.value = true
                    message.value = ""
                    scope.launch { FetchModelsRunner(env, base, key.value.trim(), accountState, message, fetching)() }
                },
                enabled = fetchBase != null && !fetching.value && !probing.value,
                shape = RoundedCornerShape(6.dp),
            ) { Text(if (fetching.value) "拉取中…" else "拉取可用模型", color = Paper.ink) }
            OutlinedButton(
                onClick = {
                    // 测试会把账户存回去，key 跟着一起存，免得存下一个没 key 的账户。
                    saveAccount(env.accounts, accountState.value, key.value)
                    probing.value = true
                    message.value = ""
                    scope.launch {
                        // The runner gets the working copy and flags so it can write results back;
                        // onTested runs only after it returns.
                        AccountProbeRunner(vendor, key.value.trim(), env, accountState, message, probing)()
                        onTested()
                    }
                },
                enabled = !fetching.value && !probing.value,
                shape = RoundedCornerShape(6.dp),
            ) { Text(if (probing.value) "测试中…" else "测试", color = Paper.ink) }
            // Pushes cancel and save to the right.
            Spacer(Modifier.weight(1f))
            // Cancel discards the working copy and the typed key; anything a test already saved
            // stays saved.
            TextButton(onClick = onCancel) { Text("取消", color = Paper.muted) }
            // Save stays enabled during a fetch; saving closes the editor, which cancels its scope
            // and any running fetch.
            PaperButton(
                onClick = {
                    saveAccount(env.accounts, accountState.value, key.value)
                    onSaved()
                },
                enabled = !probing.value,
            ) { Text("保存") }
        }
        if (message.value.isNotEmpty()) {
            Text(message.value, style = MaterialTheme.typography.labelMedium, color = Paper.ink)
        }
        ProbeLines(account.probes)
    }
}

/** 分工里的一行：角色 → 账户 → 模型，改了就存。 */
@Composable
private fun RoleRow(role: Role, accounts: List<Account>, bindings: Bindings, onChange: (Bindings) -> Unit) {
    val binding = if (role == Role.DIRECTOR) bindings.director else bindings.editor
    // Null when the role is unbound or bound to an account that no longer exists, which shows as
    // unselected and hides the model picker.
    val account = accounts.firstOrNull { it.id == binding?.accountID }
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(roleName(role), style = MaterialTheme.typography.bodyMedium, color = Paper.ink,
            modifier = Modifier.width(64.dp))
        // Picking an account binds it with an empty model for bindRole to fill, and picking
        // unselected clears the role.
        PaperPicker(
            current = account?.displayLabel ?: "未选",
            options = listOf<Pair<String, Account?>>("未选" to null) + accounts.map { it.displayLabel to it },
            onPick = { picked ->
                onChange(bindRole(bindings, role, picked?.let { RoleBinding(it.id, "") }, accounts))
            },
        )
        if (account != null && binding != null) {
            // The menu shows each choice's label but stores its id in the binding.
            val choices = account.textModelChoices
            // The label comes from the matching choice; an unknown model shows its raw id, and an
            // empty one shows a prompt.
            PaperPicker(
                current = choices.firstOrNull { it.id == binding.model }?.label ?: binding.model.ifEmpty { "选模型" },
                options = choices.map { it.label to it.id },
                onPick = { model -> onChange(bindRole(bindings, role, RoleBinding(account.id, model), accounts)) },
            )
        }
    }
}

/** 语音模型：装没装、下载和进度、结果。 */
@Composable
private fun SpeechModelRow(env: AppEnv) {
    val scope = rememberCoroutineScope()
    // null means no download is running; otherwise it holds the fraction drawn by the progress bar
    // below.
    val downloading = remember { mutableStateOf<Double?>(null) }
    // Read once when the row appears; after that only downloadModel, which receives this state,
    // can change it.
    val installed = remember { mutableStateOf(env.transcriber.installed) }
    val message = remember { mutableStateOf("") }
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(
            if (installed.value) "语音模型已就绪" else "语音模型还没下载，识别说话要用它。",
            style = MaterialTheme.typography.bodyMedium, color = Paper.ink, modifier = Modifier.weight(1f),
        )
        // The download button disappears once installed is true.
        if (!installed.value) {
            PaperButton(
                onClick = {
                    downloading.value = 0.0
                    message.value = ""
                    scope.launch { downloadModel(env, downloading, installed, message) }
                },
                enabled = downloading.value == null,
            ) { Text(if (downloading.value != null) "下载中…" else "下载") }
        }
    }
    downloading.value?.let { fraction ->
        LinearProgressIndicator(
            progress = { fraction.toFloat() },
            modifier = Modifier.fillMaxWidth(),
            color = Paper.ink, trackColor = Paper.rule,
        )
    }
    // 成功时上面那行已经说了「已就绪」，这里只剩失败的原话。
    if (!installed.value && message.value.isNotEmpty()) {
        Text(message.value, style = MaterialTheme.typography.labelMedium, color = Paper.redPen)
    }
}

/** 更新：当前版本、检查更新，下好后（仅安装版）重启替换。 */
@Composable
private fun UpdateRow(env: AppEnv) {
    val scope = rememberCoroutineScope()
    // Lives in composition, so closing and reopening settings starts again from Idle.
    val state = remember { mutableStateOf<UpdateState>(UpdateState.Idle) }
    val current = state.value
    // Checking and downloading both block another check.
    val busy = current is UpdateState.Checking || current is UpdateState.Downloading
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text("当前版本 ${BuildInfo.version}", style = MaterialTheme.typography.bodyMedium, color = Paper.ink,
            modifier = Modifier.weight(1f))
        if (current is UpdateState.Ready) {
            // Does nothing unless installRoot gives a folder; when it does, the callback closes
            // env before exiting with the given code.
            PaperButton(onClick = {
                // 下载时解压在安装目录的 update/ 下；交给 bat 替换后重启。
                Updater.installRoot()?.let { root ->
                    Updater.applyAndRestart(File(root, "update")) { code -> env.close(); exitProcess(code) }
                }
            }) { Text("重启并更新") }
        } else {
            OutlinedButton(
                onClick = { scope.launch { settingsDialogUpdate(state) } },
                enabled = !busy,
                shape = RoundedCornerShape(6.dp),
            ) { Text("检查更新", color = Paper.ink) }
        }
    }
    // Status line under the row; a Message is red only when isError is set.
    when (current) {
        UpdateState.Idle -> {}
        UpdateState.Checking -> Text("正在检查更新…", style = MaterialTheme.typography.labelMedium)
        is UpdateState.Downloading -> {
            // Downloading carries the version and a fraction for the bar.
            Text("正在下载 ${current.version}…", style = MaterialTheme.typography.labelMedium)
            LinearProgressIndicator(
                progress = { current.fraction.toFloat() },
                modifier = Modifier.fillMaxWidth(),
                color = Paper.ink, trackColor = Paper.rule,
            )
        }
        is UpdateState.Ready -> Text("新版本 ${current.version} 已下载好", style = MaterialTheme.typography.labelMedium)
        is UpdateState.Message -> Text(
            current.text,
            style = MaterialTheme.typography.labelMedium,
            color = if (current.isError) Paper.redPen else Paper.ink,
        )
    }
}
