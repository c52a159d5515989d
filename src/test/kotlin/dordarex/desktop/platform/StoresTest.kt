/*
 * Checks that the file-backed project and account stores keep their data on disk. Each step builds
 * a new store over the same temp directories, so nothing can carry over in memory between steps.
 * The project test saves a full project and loads it back. It then deletes the project and shows
 * that a later save on the same instance does not bring it back, and that its work directory is
 * gone. The account test saves accounts, bindings and an API key, and checks that the key never
 * lands in the account JSON.
 */
package dordarex.desktop.platform

import dordarex.brain.capabilities.Account
import dordarex.brain.capabilities.Bindings
import dordarex.brain.capabilities.RoleBinding
import dordarex.brain.capabilities.VendorID
import dordarex.protocol.ChatMessage
import dordarex.protocol.ChatRole
import dordarex.protocol.Clip
import dordarex.protocol.EditPlan
import dordarex.protocol.Pause
import dordarex.protocol.PlanVersion
import dordarex.protocol.Project
import dordarex.protocol.Source
import dordarex.protocol.Transcript
import dordarex.protocol.WordToken
import java.io.File
import java.nio.file.Path
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue

class StoresTest {
    @TempDir lateinit var tmp: Path
    private val dir get() = tmp.toFile()

    @Test
    fun `a project survives a restart and stays gone once deleted`() {
        // A factory rather than one instance, so every call reads the directories afresh.
        fun store() = FileProjectStore(File(dir, "projects"), File(dir, "work"), File(dir, "creation"), File(dir, "footage"))
        val transcript = Transcript("s1", "zh-CN", 4.0, listOf(WordToken(0, "你好", 0.5, 1.0)), listOf(Pause(0, 1.0, 1.6)), emptyList())
        val project = Project(
            id = "p1", name = "第一个片子", createdAt = "2026-01-02T03:04:05Z",
            sources = listOf(Source("s1", "采访.mp4", "2026-01-01", 4.0)),
            transcripts = mapOf("s1" to transcript),
            versions = listOf(PlanVersion("v1", "2026-01-02T03:05:00Z", "剪短", "好", plan = EditPlan(listOf(Clip("s1", 0, 0, "开场"))))),
            currentVersionID = "v1",
            messages = listOf(ChatMessage("m1", ChatRole.USER, "剪短一点", "v1", "2026-01-02T03:05:00Z")),
        )
        store().save(project)
        assertEquals(listOf(project), store().load())

        val deleting = store()
        // A file inside the work directory means the deletion has to remove a non-empty directory,
        // which the last assertion checks.
        File(deleting.workDirectory("p1"), "x.txt").writeText("x")
        deleting.delete("p1")
        // Saving on the same instance after the delete must not bring the project back: a fresh
        // store still loads an empty list.
        deleting.save(project)
        assertEquals(emptyList(), store().load())
        assertFalse(File(dir, "work/p1").exists())
    }

    @Test
    fun `an account and its key come back, and the key stays out of the account file`() {
        fun store() = FileAccountStore(DpapiSecretStore(File(dir, "secrets")), dir)
        val account = Account("a1", VendorID.MINIMAX, "我的账号")
        val bindings = Bindings(director = RoleBinding("a1", "m-1"))
        store().apply { saveAccounts(listOf(account)); saveBindings(bindings); setApiKey("a1", "sk-test-123") }

        val reopened = store()
        assertEquals(listOf(account), reopened.accounts())
        assertEquals(bindings, reopened.bindings())
        assertEquals("sk-test-123", reopened.apiKey("a1"))
        // The key comes back through the secret store, yet its text never appears in the account
        // file.
        assertFalse("sk-test-123" in File(dir, "accounts.json").readText())

        reopened.removeAccount("a1")
        // Removing the account also drops its key, as two further fresh stores show.
        assertTrue(store().accounts().isEmpty())
        assertNull(store().apiKey("a1"))
    }
}
