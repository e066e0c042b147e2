/*
 * Generic holder with one result field; @Keep protects it from shrinking and renaming.
 */
package com.cylaren.trader.data.service

import androidx.annotation.Keep

@Keep
data class ResultWrapped<T>(
    val result: T,
)
