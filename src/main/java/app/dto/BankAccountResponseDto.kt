/*
 * Carries a typed result together with a success flag and error text.
 */
package app.dto

import java.io.Serializable

data class BankAccountResponseDto<T>(val result: T, val isSuccess: Boolean, val errorMessage: String): Serializable {

}
