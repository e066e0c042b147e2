/*
 * Top-level mutable lists of sort choices that any code can read or change.
 */
package app.dto

/**
 * Sixteen field names used as sort keys, with securityTitle first.
 */
val sortKeys: java.util.ArrayList<String> = arrayListOf(
    "securityTitle" ,
    "numberOfShares" ,
    "calculatedHeadLinePrice" ,
    "calculatedAverageBuyPrice" ,
    "calculatedAssetCost" ,
    "calculatedPercentageByCost" ,
    "calculatedTodayPrice" ,
    "calculatedTodayCost" ,
    "calculatedPercentageByTodayPrice" ,
    "calculatedGain" ,
    "calculatedGainPercent" ,
    "csdiOnTimeNumberOfShares" ,
    "cashGain" ,
    "gain" ,
    "guaranteeValue" ,
    "instrumentStateTitle")
val sortTypes: java.util.ArrayList<Int> = arrayListOf(0,1)
