/*
 * Checks three pieces of account handling. Bindings picks the account that serves a capability,
 * TrialAccount.plan migrates trial accounts and role bindings between versions, and TrialQuota
 * counts tokens against its limit. All inputs are hand-built Account and Bindings values. plan and
 * TrialQuota take their key installer and storage as lambdas, so the checks run without touching
 * disk or network.
 */
package dordarex.brain.capabilities

import dordarex.brain.Usage
import kotlin.concurrent.thread
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertSame
import kotlin.test.assertTrue
import kotlin.test.fail

class TrialAndBindingsTest {
    @Test
    fun `a capability resolves to its pinned account, else a probed one, else the first able one`() {
        val payg = Account("payg", VendorID.ARK_PAY_AS_YOU_GO, "按量")
        val plan = Account("plan", VendorID.ARK_AGENT_PLAN, "套餐",
            probes = mapOf(Capability.IMAGE to ProbeResult(ProbeResult.Status.OK, detail = "")))
        val ds = Account("ds", VendorID.DEEPSEEK, "深度")
        // The list order puts ds first and plan last, so the results show which rule wins over
        // list order.
        val accounts = listOf(ds, payg, plan)
        fun pinned(id: String?) = Bindings(routes = id?.let { mapOf(Capability.IMAGE to it) } ?: emptyMap())

        assertSame(payg, pinned("payg").resolve(Capability.IMAGE, accounts))
        // A pinned id with no matching account falls through to the probed account.
        assertSame(plan, pinned("gone").resolve(Capability.IMAGE, accounts))
        assertSame(plan, pinned("ds").resolve(Capability.IMAGE, accounts)) // pinned account cannot make images
        // With nothing pinned, plan's OK image probe beats payg even though payg comes earlier in
        // the list.
        assertSame(plan, pinned(null).resolve(Capability.IMAGE, accounts))
        // No account has a TTS or video probe, so the first able account in list order wins,
        // skipping ds.
        assertSame(payg, pinned(null).resolve(Capability.TTS, accounts))
        assertSame(payg, pinned(null).resolve(Capability.VIDEO, accounts))
        // No listed account can make music, so resolution yields null.
        assertNull(pinned(null).resolve(Capability.MUSIC, accounts))
        // The manifest the sessions read takes its services from the same rule.
        assertEquals("payg", CapabilityManifest(accounts, pinned("payg")).services[Capability.IMAGE]?.accountID)
    }

    @Test
    fun `trial migration drops MiniMax trials, reuses or installs the trial account, and rebinds roles`() {
        // Any call to this installer fails the test, showing that the plan never asked for a key.
        val noKey: (TrialAccount.Slot, String) -> Boolean = { _, _ -> fail("key must not be installed") }
        val mine = Account("mine", VendorID.ARK_PAY_AS_YOU_GO, "我的")
        val mm = Account("mm", VendorID.MINIMAX, "旧试用", isTrial = true)
        val oldDs = Account("oldDs", VendorID.DEEPSEEK, "旧试用", isTrial = true)
        val ag = Account("ag", VendorID.AGNES, "试用", isTrial = true)
        val bindings = Bindings(RoleBinding("oldDs", "deepseek-flash"), RoleBinding("mine", "doubao-seed-2.0-pro"),
            mapOf(Capability.MUSIC to "mm", Capability.IMAGE to "mine"))

        // Already at the current version: nothing is looked at.
        assertEquals(TrialAccount.Plan(listOf(mm), bindings, false, true, emptyList()),
            TrialAccount.plan(listOf(mm), bindings, TrialAccount.currentVersion, TrialAccount.agnes, "new", noKey))

        // From version 2, the MiniMax trial mm is removed and its MUSIC route dropped. The
        // existing trial ag is reused, so no key is installed.
        val reused = TrialAccount.plan(listOf(mm, oldDs, ag, mine), bindings, 2, TrialAccount.agnes, "new", noKey)
        // The role bound to oldDs moves to ag with agnes-2.5-flash. The role on the user's own
        // account and its IMAGE route stay. oldDs itself is kept; only mm is removed.
        assertEquals(
            TrialAccount.Plan(
                listOf(oldDs, ag, mine),
                Bindings(RoleBinding("ag", "agnes-2.5-flash"), RoleBinding("mine", "doubao-seed-2.0-pro"), mapOf(Capability.IMAGE to "mine")),
                changed = true, complete = true, removedAccountIDs = listOf("mm"),
            ),
            reused,
        )

        val asked = mutableListOf<Pair<TrialAccount.Slot, String>>()
        // No trial account exists and one role points at a missing account. The installer is
        // therefore asked for the TEXT slot under the new id, and it answers true.
        val installed = TrialAccount.plan(listOf(mine), Bindings(editor = RoleBinding("gone", "x")), 0, TrialAccount.agnes, "new") { s, id -> asked += s to id; true }
        assertEquals(listOf(TrialAccount.Slot.TEXT to "new"), asked)
        val trial = installed.accounts.last()
        assertEquals(Account("new", VendorID.AGNES, TrialAccount.label, isTrial = true), trial)
        assertEquals(listOf(mine, trial), installed.accounts)
        // Both roles now point at the new trial, including the one left at its default.
        assertEquals(Bindings(RoleBinding("new", "agnes-2.5-flash"), RoleBinding("new", "agnes-2.5-flash")), installed.bindings)
        assertTrue(installed.changed && installed.complete)

        // No key, no trial account: roles stay as they were and the migration is not complete.
        val keyless = TrialAccount.plan(listOf(mine), Bindings(), 0, TrialAccount.agnes, "new") { _, _ -> false }
        assertEquals(TrialAccount.Plan(listOf(mine), Bindings(), false, false, emptyList()), keyless)
    }

    @Test
    fun `trial quota counts prompt and completion tokens atomically and is exhausted at the limit`() {
        var stored = -5
        // Storage is a getter and setter over stored, so the test can seed the raw count and read
        // it back.
        val quota = TrialQuota({ stored }, { stored = it })
        assertEquals(0, quota.used) // a negative stored count reads as zero
        // Prompt and completion tokens are summed: 100 + 50 = 150.
        quota.add(Usage(100, 50))
        assertEquals(150, stored)
        // 8 threads × 500 adds × 2 tokens adds 8000, for 8150 in all. An update lost to racing
        // read-modify-write steps would leave the count short.
        List(8) { thread { repeat(500) { quota.add(Usage(1, 1)) } } }.forEach { it.join() }
        assertEquals(150 + 8 * 500 * 2, quota.used)
        // One below the limit is not exhausted; one more token reaches LIMIT, and the quota is.
        stored = TrialQuota.LIMIT - 1
        assertFalse(quota.isExhausted)
        quota.add(Usage(0, 1))
        assertTrue(quota.isExhausted)
        // allowsMusic is false only when both flags are true.
        assertEquals(listOf(true, true, true, false),
            listOf(false to false, false to true, true to false, true to true).map { (trial, out) -> TrialQuota.allowsMusic(trial, out) })
    }
}
