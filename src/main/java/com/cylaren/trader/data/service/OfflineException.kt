/*
 * FailureException with the fixed message "Offline" and no RequestInfo or extra.
 */
package com.cylaren.trader.data.service

class OfflineException : FailureException("Offline")
