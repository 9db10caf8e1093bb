/*
 * Builds one shared Gson instance with two custom adapters registered for UppercaseUUID, used when
 * converting it to and from JSON.
 */
package com.ixdatec.application.mobile.bindings.reactnative.serialization

import com.ixdatec.application.mobile.bindings.reactnative.bluetooth.contracts.UppercaseUUID
import com.google.gson.Gson
import com.google.gson.GsonBuilder

val gsonService: Gson = GsonBuilder()
    .registerTypeAdapter(UppercaseUUID::class.java, UppercaseUUIDSerializer())
    .registerTypeAdapter(UppercaseUUID::class.java, UppercaseUUIDDeserializer())
    .create()
