/*
 * Loads and saves the ProviderConfig as a single whole value.
 */
package dordarex.session

import dordarex.brain.ProviderConfig

interface ProviderSettingsStore {
    fun load(): ProviderConfig
    fun save(config: ProviderConfig)
}
