/*
 * Builds a trial-account plan from the store's accounts, bindings and installed version, then
 * applies it: removed account keys are dropped, changed data is saved, and the version is recorded
 * only when the plan completes.
 */
package dordarex.desktop.platform

import dordarex.brain.capabilities.TrialAccount
import dordarex.session.AccountStore
import kotlin.uuid.Uuid

@OptIn(kotlin.uuid.ExperimentalUuidApi::class)
fun installTrialIfNeeded(
    store: AccountStore,
    installedVersion: () -> Int,
    markInstalled: (Int) -> Unit,
    key: () -> String,
    removeKey: (String) -> Unit,
    newID: () -> String = { Uuid.random().toString() },
): Boolean {
    // The callback's Boolean tells the plan whether a key was stored for the given account ID.
    val plan = TrialAccount.plan(
        store.accounts(),
        store.bindings(),
        installedVersion(),
        TrialAccount.agnes,
        newID(),
    ) { _, accountID ->
        val trialKey = runCatching { key() }.getOrDefault("")
        // A blank or unreadable key, or a failed store, leaves the slot unfilled.
        trialKey.isNotBlank() && runCatching { store.setApiKey(accountID, trialKey) }.isSuccess
    }

    // This runs even when the plan reports no change.
    plan.removedAccountIDs.forEach(removeKey)
    if (plan.changed) {
        store.saveAccounts(plan.accounts)
        store.saveBindings(plan.bindings)
    }
    // An incomplete plan leaves the installed version unmarked.
    if (plan.complete) markInstalled(3)
    return plan.changed
}
