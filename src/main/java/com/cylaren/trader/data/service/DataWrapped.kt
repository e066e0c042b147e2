/*
 * Generic holder with one data field; @Keep stops code shrinking from removing or renaming it.
 */
package com.cylaren.trader.data.service

import androidx.annotation.Keep

@Keep
data class DataWrapped<T>(
    val data: T,
)
