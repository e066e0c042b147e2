package app.media

import ui.AuthorizationHelper

/** Opens a preference text stored encrypted under the device key; a text stored plain comes back as it is. */
object StringCipher {
    fun decrypt(text: String): String = try {
        AuthorizationHelper.getInstance().run { decrypt(getCipher("trader-key"), text) }
    } catch (e: Exception) {
        // Any decryption failure, including plain stored text, returns the input as it is.
        text
    }
}
