package dordarex.session

import dordarex.brain.capabilities.Account
import dordarex.brain.capabilities.Bindings

/**
 * What the session needs from the settings layer: which accounts exist, which
 * role each is bound to, and the API key of an account.
 */
interface AccountStore {
    /**
     * Accounts are addressed by ID in apiKey, setApiKey and removeAccount.
     */
    fun accounts(): List<Account>
    /**
     * Which account each role is bound to.
     */
    fun bindings(): Bindings

    /** Writes the account list / role bindings. */
    fun saveAccounts(accounts: List<Account>)

    fun saveBindings(bindings: Bindings)

    /** The stored key for an account, or null. */
    fun apiKey(accountID: String): String?

    /** Stores an account's key. */
    fun setApiKey(accountID: String, key: String)

    /** Removes an account. */
    fun removeAccount(accountID: String)
}
