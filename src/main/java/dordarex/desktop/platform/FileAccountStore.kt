package dordarex.desktop.platform

import dordarex.brain.ProviderConfig
import dordarex.brain.capabilities.Account
import dordarex.brain.capabilities.Bindings
import dordarex.brain.capabilities.Migration
import dordarex.desktop.AppDirs
import dordarex.protocol.dordarexJson
import dordarex.session.AccountStore
import dordarex.session.SecretStore
import java.io.File
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.decodeFromString

/**
 * The desktop account + binding storage:
 *
 *   - `accounts.json` / `bindings.json` under the data dir (non-secret),
 *   - the api key in [SecretStore] under `"account.<id>.apiKey"`.
 *
 * Keys are namespaced by account id, so multiple accounts from the same vendor store
 * independently.
 */
class FileAccountStore(
    private val secrets: SecretStore,
    private val dir: File = AppDirs.appData,
) : AccountStore {

    /**
     * Non-secret state only; api keys live in the secure store, never in these files.
     */
    private val accountsFile = File(dir, "accounts.json")
    private val bindingsFile = File(dir, "bindings.json")
    private val listSerializer = ListSerializer(Account.serializer())

    /** All saved accounts, or an empty list when the file is missing or unreadable. */
    override fun accounts(): List<Account> {
        // A missing file and an unparseable one both read as empty, so a later save replaces the
        // unreadable contents.
        if (!accountsFile.isFile) return emptyList()
        return runCatching { dordarexJson.decodeFromString(listSerializer, accountsFile.readText()) }
            .getOrDefault(emptyList())
    }

    override fun bindings(): Bindings {
        if (!bindingsFile.isFile) return Bindings()
        return runCatching { dordarexJson.decodeFromString<Bindings>(bindingsFile.readText()) }
            .getOrDefault(Bindings())
    }

    /** The secret for [accountID] from the secure store, or null when none or a blank one is stored. */
    override fun apiKey(accountID: String): String? = secrets.get(keyName(accountID))?.takeIf { it.isNotBlank() }

    /** Save the full account list. */
    override fun saveAccounts(list: List<Account>) = accountsFile.writeAtomically(
        dordarexJson.encodeToString(listSerializer, list),
    )

    /** Save the role→account binding table. */
    override fun saveBindings(b: Bindings) = bindingsFile.writeAtomically(
        dordarexJson.encodeToString(Bindings.serializer(), b),
    )

    /** Persist one account's secret. Never touches `llm.apiKey`. */
    override fun setApiKey(accountID: String, key: String) = secrets.set(keyName(accountID), key)

    /** Remove an account and its secret entirely (accounts.json + the secure-store slot). */
    override fun removeAccount(accountID: String) {
        // An id that matches nothing still rewrites the list unchanged before the secret slot is
        // removed.
        saveAccounts(accounts().filterNot { it.id == accountID })
        secrets.remove(keyName(accountID))
    }

    /** Clear just one account's api key; the account itself stays in accounts.json. */
    fun removeApiKey(accountID: String) = secrets.remove(keyName(accountID))

    /** Insert or replace by id. */
    fun upsert(account: Account) {
        val list = accounts().toMutableList()
        val i = list.indexOfFirst { it.id == account.id }
        // A replaced account keeps its position; a new one is appended.
        if (i >= 0) list[i] = account else list.add(account)
        saveAccounts(list)
    }

    /**
     * Migrate a pre-multi-account install: if no accounts are saved but the legacy
     * `llm.apiKey` slot holds a non-blank key, promote it to an account + default bindings via
     * [Migration.fromLegacy], using the legacy provider file or [ProviderConfig.minimax].
     */
    fun migrateIfNeeded(
        legacyProviderFile: File = File(dir, "provider.json"),
    ) {
        // A non-empty account list is the only sign that migration already ran, so it must run
        // before any account is saved.
        if (accounts().isNotEmpty()) return
        val key = secrets.get("llm.apiKey")?.takeIf { it.isNotBlank() } ?: return
        val config = if (legacyProviderFile.isFile) {
            // An unparseable legacy provider file falls back to the same default as a missing one.
            runCatching { dordarexJson.decodeFromString<ProviderConfig>(legacyProviderFile.readText()) }
                .getOrDefault(ProviderConfig.minimax)
        } else ProviderConfig.minimax
        val (account, bindings) = Migration.fromLegacy(config)
        // The key is stored before the account list, and the legacy slot is cleared last. A
        // failure partway leaves no accounts and the legacy key still set, so the next call
        // retries.
        setApiKey(account.id, key)
        saveAccounts(listOf(account))
        saveBindings(bindings)
        // Clear the legacy single-slot state.
        legacyProviderFile.delete()
        secrets.remove("llm.apiKey")
    }

    /**
     * For id "abc" this gives "account.abc.apiKey".
     */
    private fun keyName(accountID: String) = "account.$accountID.apiKey"
}
