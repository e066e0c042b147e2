/*
 * Generic holder wrapping one list; @Keep protects it from shrinking and renaming.
 */
package com.cylaren.trader.data.service

import androidx.annotation.Keep

@Keep
data class ListWrapped<T>(
    val list: List<T>,
)
