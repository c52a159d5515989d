package dordarex.desktop.platform

import java.awt.Desktop
import java.net.URI

/** Opens links in the user's default browser, falling back to the mail client. Best-effort:
 *  failures are ignored rather than crashing. */
object HelpLink {
    const val MODELS = "https://app.example/#models"
    const val SUPPORT = "https://app.example/support"
    const val CONTACT_ADDRESS = "contact@app.example"
    const val CONTACT = "mailto:$CONTACT_ADDRESS"

    /**
     * Any browse failure, including an unsupported desktop, falls through to mail. A failure there
     * is swallowed.
     */
    fun open(url: String) {
        // Try the browser handler first, then the mail handler.
        runCatching { Desktop.getDesktop().browse(URI(url)) }
            .onFailure { runCatching { Desktop.getDesktop().mail(URI(url)) } }
    }
}
