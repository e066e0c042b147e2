/*
 * Process-wide mutable holder for a cipher, timestamp, session string and sector records.
 */
package app.settings2

import app.order3.Sector
import javax.crypto.Cipher

object SessionState {
    var cipher: Cipher? = null
    var lastTime: Long = 0
    var session: String? = null
    var records: List<Sector>? = null
}
