@file:OptIn(kotlin.uuid.ExperimentalUuidApi::class)

package dordarex.brain.capabilities

import dordarex.protocol.localized
import kotlin.uuid.Uuid

/** First-launch trial account: a built-in trial vendor + account + default role bindings. */
object TrialAccount {
    /** Vendor and model a trial account runs on. */
    data class TrialModel(val vendorID: VendorID, val model: String)

    val deepSeek = TrialModel(VendorID.DEEPSEEK, "deepseek-flash")
    val agnes = TrialModel(VendorID.AGNES, "agnes-2.5-flash")
    /**
     * Always the DeepSeek model, whatever spec a caller passes elsewhere.
     */
    val MODEL: String get() = deepSeek.model

    /** The account label, localized. */
    val label: String get() = localized("爱剪试用")

    fun account(id: String, spec: TrialModel = deepSeek): Account =
        Account(id, spec.vendorID, label, isTrial = true)

    /** Points unset director/editor roles at the trial account. Existing choices stay untouched. */
    fun binding(existing: Bindings, trialID: String, spec: TrialModel = deepSeek): Bindings {
        val defaults = RoleBinding(trialID, spec.model)
        return existing.copy(director = existing.director ?: defaults, editor = existing.editor ?: defaults)
    }

    /**
     * As a default argument this runs on every plan call, even when the ID goes unused.
     */
    private fun newID(): String = Uuid.random().toString()

    enum class Slot { TEXT }

    data class Plan(
        val accounts: List<Account>,
        val bindings: Bindings,
        val changed: Boolean,
        /** Whether a trial text account exists after the migration. */
        val complete: Boolean,
        /** IDs of the trial accounts dropped by the migration. */
        val removedAccountIDs: List<String>
    )

    /** Version of the trial migration; [plan] changes nothing once this version is installed. */
    const val currentVersion = 3

    /** Trial migration: drops MiniMax trial accounts, ensures one trial text account for
     *  [spec]'s vendor (a new one is added only if [installKey] succeeds for [textID]),
     *  drops a music route to an account that is gone, and points director/editor at the
     *  trial text account when they are unset, were on a trial account or on a removed one.
     *
     *  Returns [Plan] with the new list + updated bindings and whether anything changed. */
    fun plan(
        accounts: List<Account>,
        bindings: Bindings,
        installedVersion: Int,
        spec: TrialModel = deepSeek,
        textID: String = newID(),
        installKey: (Slot, String) -> Boolean
    ): Plan {
        // At or past the current version nothing is inspected, and complete is reported true
        // whichever accounts exist.
        if (installedVersion >= currentVersion) return Plan(accounts, bindings, changed = false, complete = true, removedAccountIDs = emptyList())

        // Collected before any removal, so it also holds the MiniMax trial IDs and the reused
        // trial text account. A role already on the reused account is rewritten with spec.model.
        val oldIDs = accounts.filter { it.isTrial }.map { it.id }.toSet()
        val removedIDs = accounts.filter { it.isTrial && it.vendorID == VendorID.MINIMAX }.map { it.id }
        val kept = accounts.filterNot { it.id in removedIDs }.toMutableList()
        // Reuse a surviving trial account of the trial vendor; seed one only if its key installs.
        var textAccountID = kept.firstOrNull { it.isTrial && it.vendorID == spec.vendorID }?.id
        // installKey is called only when no trial account of the vendor survives. If it fails,
        // complete is false and director/editor keep their bindings.
        if (textAccountID == null && installKey(Slot.TEXT, textID)) {
            kept += account(textID, spec)
            textAccountID = textID
        }

        val aliveIDs = kept.map { it.id }.toSet()
        var nb = bindings
        // Drop a music route whose account is gone.
        nb.routes[Capability.MUSIC]?.let { if (it !in aliveIDs) nb = nb.copy(routes = nb.routes - Capability.MUSIC) }
        // A role moves to the trial account if it was unset, on a former trial account, or on an account that is gone.
        textAccountID?.let { tid ->
            fun rebindable(r: RoleBinding?) = r == null || r.accountID in oldIDs || r.accountID !in aliveIDs
            nb = nb.copy(
                director = if (rebindable(nb.director)) RoleBinding(tid, spec.model) else nb.director,
                editor = if (rebindable(nb.editor)) RoleBinding(tid, spec.model) else nb.editor
            )
        }
        // changed is an equality check, so rebinding a role to an equal binding does not count as
        // a change.
        return Plan(kept, nb, changed = kept != accounts || nb != bindings, complete = textAccountID != null, removedAccountIDs = removedIDs)
    }
}
