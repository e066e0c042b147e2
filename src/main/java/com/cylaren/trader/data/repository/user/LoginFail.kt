/*
 * Data-class exception carrying an error string; its inherited Exception message is left unset.
 */
package com.cylaren.trader.data.repository.user

data class LoginFail(
    val error: String,
) : Exception()
