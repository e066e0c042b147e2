/*
 * Converts between JSON text and model objects with Gson. fromJson parses one string using a
 * JsonSupport Gson with the chosen field naming policy, and fromJsonList does so for each string
 * in order. toStringList turns a JSONArray of objects into such strings, and toUpperCamelJson
 * writes a model with UpperCamelCase field names.
 */
package com.cylaren.trader.controller.helper.extension

import com.google.gson.FieldNamingPolicy
import com.google.gson.GsonBuilder
import app.json.JsonSupport
import org.json.JSONArray

fun <T> String.fromJson(
    clazz: Class<T>,
    fieldNamingPolicy: FieldNamingPolicy = FieldNamingPolicy.IDENTITY
): T {
    return JsonSupport
        .createGson(fieldNamingPolicy)
        .fromJson(
            this,
            clazz
        )
}

fun <T> List<String>.fromJsonList(
    clazz: Class<T>,
    fieldNamingPolicy: FieldNamingPolicy = FieldNamingPolicy.IDENTITY
) = mutableListOf<T>().apply {
    this@fromJsonList.forEach { add(it.fromJson(clazz, fieldNamingPolicy)) }
}

fun JSONArray.toStringList(): List<String> {
    return mutableListOf<String>().apply {
        for (index in 0 until this@toStringList.length())
            // getJSONObject throws JSONException for any element that is not an object, e.g. the 1
            // in [1].
            add(this@toStringList.getJSONObject(index).toString())
    }
}

fun <T> toUpperCamelJson(model: T): String {
    return GsonBuilder()
        .setFieldNamingPolicy(FieldNamingPolicy.UPPER_CAMEL_CASE)
        .create()
        .toJson(model)
}
