/*
 * Pairs a request code with a device code for secret-code verification.
 */
package app.dto

import java.io.Serializable

data class VerifySecretCodeQuery(val requestCode: String,val deviceCode: String): Serializable {
}
