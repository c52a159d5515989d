package dordarex.brain.capabilities

import dordarex.brain.ProviderConfig
import dordarex.brain.clients.DiscoveredModel
import kotlinx.serialization.Serializable

/**
 * One configured connection: a vendor plus which models to use for each capability.
 *
 * @property id stable identifier of this account.
 * @property vendorID which vendor this connection targets (catalog in [VendorCatalog]).
 * @property label user label shown in lists.
 * @property textBaseURL per-account text endpoint override; null → vendor default.
 * @property modelOverrides per-capability model chosen by the user (falls back to the vendor default).
 * @property customVision whether a custom-endpoint model is vision-capable.
 * @property probes reachability results, keyed by capability.
 * @property discoveredModels the account's model list captured by discovery; empty until fetched.
 * @property isTrial whether this is the system-provided [TrialAccount].
 * @property legacyCustom a custom account migrated from the legacy provider file.
 */
@Serializable
data class Account(
    val id: String,
    val vendorID: VendorID,
    val label: String,
    val textBaseURL: String? = null,
    val modelOverrides: Map<Capability, String> = emptyMap(),
    val customVision: Boolean = false,
    val probes: Map<Capability, ProbeResult> = emptyMap(),
    val discoveredModels: List<DiscoveredModel> = emptyList(),
    val isTrial: Boolean = false,
    val legacyCustom: Boolean = false,
) {
    /** The static catalog entry for this account's vendor. */
    val vendor: Vendor get() = VendorCatalog.vendor(vendorID)

    /** Label shown in lists: the trial's fixed label, else the user [label]. */
    val displayLabel: String get() = if (isTrial) TrialAccount.label else label

    /** A [ProviderConfig] for the text endpoint, or null if no endpoint is configured. */
    fun textConfig(model: String): ProviderConfig? {
        // The account's own endpoint takes precedence over the vendor default; with neither set,
        // no config is built.
        val endpoint = textBaseURL ?: vendor.textBaseURL ?: return null
        return ProviderConfig(label, endpoint, model)
    }

    /**
     * Whether [model] can be sent a forced tool choice: the vendor must support it, and
     * `doubao-seed` models are excluded.
     */
    fun modelSupportsForcedToolChoice(model: String): Boolean =
        vendor.supportsForcedToolChoice && !model.startsWith("doubao-seed")

    /**
     * Whether [model] can see images. The catalog's vision flag wins, then the discovered TEXT
     * model's flag; otherwise only a custom endpoint can be vision-capable, per [customVision].
     */
    fun modelSupportsVision(model: String): Boolean {
        // A catalog match returns at once, even when its flag is false, so the discovered entry
        // and customVision are never consulted for catalog models.
        vendor.suggestedModels.find { it.id == model }?.let { return it.vision }
        discoveredModels.find { it.capability == Capability.TEXT && it.id == model }?.let { return it.vision }
        // For any non-custom vendor, an unknown model counts as not vision-capable; customVision
        // only matters for CUSTOM.
        return vendorID == VendorID.CUSTOM && customVision
    }

    /**
     * Text models offered in pickers: the catalog's suggestions first, then any discovered TEXT
     * models the catalog doesn't list. Deduped by id.
     */
    val textModelChoices: List<ModelSuggestion> get() {
        val seen = mutableSetOf<String>()
        val out = mutableListOf<ModelSuggestion>()
        for (suggestion in vendor.suggestedModels) {
            if (seen.add(suggestion.id)) out.add(suggestion)
        }
        for (discovered in discoveredModels) {
            // seen.add returns false for ids already listed, so catalog metadata wins over a
            // discovered entry with the same id.
            if (discovered.capability == Capability.TEXT && seen.add(discovered.id)) {
                out.add(ModelSuggestion(discovered.id, discovered.label, discovered.vision))
            }
        }
        return out
    }

    /**
     * Model choices for [capability]'s picker: the catalog default plus any models discovery matched
     * to it. Empty when this vendor can't do the capability at all.
     */
    fun serviceModelChoices(capability: Capability): List<String> {
        val spec = vendor.services[capability] ?: return emptyList()
        // The default always comes first; for default "a" and discovered "a", "b", the result is
        // ["a", "b"].
        val out = mutableListOf(spec.defaultModel)
        for (discovered in discoveredModels) {
            if (discovered.capability == capability && discovered.id !in out) out.add(discovered.id)
        }
        return out
    }

    /** The model id to use for [capability], or null if this vendor can't do it. */
    fun serviceModel(capability: Capability): String? {
        val spec = vendor.services[capability] ?: return null
        // An override is returned even if it isn't among serviceModelChoices, but is ignored when
        // the vendor lacks this capability.
        return modelOverrides[capability] ?: spec.defaultModel
    }
}
