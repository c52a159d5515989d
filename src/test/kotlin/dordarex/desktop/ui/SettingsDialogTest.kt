/*
 * Runs the settings dialog's account helpers against a real FileAccountStore in a temp directory.
 * It then reopens the store and builds a CapabilityManifest, which is what sessions read. The
 * first test checks that keys and base URLs are trimmed and that a role bound with an empty model
 * gets the account's first text model. It also checks that vision carries over from the discovered
 * models. The second test checks that blank values are stored as none, that a blank override falls
 * back to the vendor's endpoint and model, and that removing an account unbinds its role.
 */
package dordarex.desktop.ui

import dordarex.brain.capabilities.Capability
import dordarex.brain.capabilities.CapabilityManifest
import dordarex.brain.capabilities.RoleBinding
import dordarex.brain.capabilities.VendorCatalog
import dordarex.brain.capabilities.VendorID
import dordarex.brain.clients.DiscoveredModel
import dordarex.desktop.platform.DpapiSecretStore
import dordarex.desktop.platform.FileAccountStore
import dordarex.session.Role
import java.io.File
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue
import org.junit.jupiter.api.io.TempDir

class SettingsDialogTest {
    @TempDir lateinit var dir: File

    /**
     * Each call builds a new store, so a reopened one reads only what reached disk.
     */
    private fun store() = FileAccountStore(DpapiSecretStore(File(dir, "secrets")), dir)

    @Test
    fun `a custom account added and bound in settings becomes the director and editor the sessions read`() {
        val store = store()
        // Added as the dialog does: a custom vendor draft, the typed base URL, models as fetched.
        val account = withTextBaseURL(newAccountDraft(VendorCatalog.vendor(VendorID.CUSTOM)), " http://localhost:8089/v1 ")
            .copy(discoveredModels = listOf(
                DiscoveredModel("chat-1", "Chat 1", Capability.TEXT, vision = true),
                DiscoveredModel("chat-2", "Chat 2", Capability.TEXT, vision = false),
            ))
        // The key has a leading space and a trailing newline; it must come back without either.
        saveAccount(store, account, " sk-local\n")
        // Picking the account fills in its first text model; the editor gets a model picked by hand.
        var bindings = bindRole(store.bindings(), Role.DIRECTOR, RoleBinding(account.id, ""), store.accounts())
        bindings = bindRole(bindings, Role.EDITOR, RoleBinding(account.id, "chat-2"), store.accounts())
        store.saveBindings(bindings)

        val reopened = store()
        val manifest = CapabilityManifest(reopened.accounts(), reopened.bindings())
        assertEquals("sk-local", reopened.apiKey(account.id))
        assertEquals(account.id to "chat-1", manifest.director?.let { it.accountID to it.config.model })
        assertEquals("http://localhost:8089/v1", manifest.director?.config?.baseURL)
        // Vision comes from the discovered model: chat-1 has it, and the editor's chat-2 does not.
        assertTrue(manifest.director!!.vision)
        assertEquals("chat-2", manifest.editor?.config?.model)
        assertEquals(false, manifest.editor?.vision)
    }

    @Test
    fun `an empty key or base URL is stored as none, so the role is refused, and removal drops the role`() {
        val store = store()
        val custom = withTextBaseURL(newAccountDraft(VendorCatalog.vendor(VendorID.CUSTOM)), "  ")
            .copy(discoveredModels = listOf(DiscoveredModel("m", "M", Capability.TEXT, vision = false)))
        // A base URL of only spaces is stored as none.
        assertNull(custom.textBaseURL)
        saveAccount(store, custom, "   ")
        assertNull(store.apiKey(custom.id)) // the session's KeyMissing check reads exactly this
        // The role names a model, but the account has no endpoint to reach it.
        store.saveBindings(bindRole(store.bindings(), Role.DIRECTOR, RoleBinding(custom.id, "m"), store.accounts()))
        // No endpoint at all: no text config, so the director counts as unbound.
        assertNull(CapabilityManifest(store.accounts(), store.bindings()).director)

        // Editing a vendor account's override back to blank returns it to the vendor's endpoint.
        val deepseek = newAccountDraft(VendorCatalog.vendor(VendorID.DEEPSEEK))
        saveAccount(store, withTextBaseURL(withTextBaseURL(deepseek, "http://localhost:1/v1"), ""), "k")
        // The empty model is filled in from the vendor's catalog entry.
        store.saveBindings(bindRole(store.bindings(), Role.EDITOR, RoleBinding(deepseek.id, ""), store.accounts()))
        val editor = CapabilityManifest(store.accounts(), store.bindings()).editor
        assertEquals("https://api.deepseek.com/v1" to "deepseek-flash", editor?.let { it.config.baseURL to it.config.model })

        // Removing the account drops both its key and the editor role bound to it.
        store.removeAccount(deepseek.id)
        assertNull(store.apiKey(deepseek.id))
        assertNull(CapabilityManifest(store.accounts(), store.bindings()).editor)
    }
}
