/*
 * Lets Gson write an UppercaseUUID as a plain JSON string and read it back, so these ids travel as
 * text and not as objects.
 */
package com.ixdatec.application.mobile.bindings.reactnative.serialization

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonPrimitive
import com.google.gson.JsonSerializationContext
import com.google.gson.JsonSerializer
import com.ixdatec.application.mobile.bindings.reactnative.bluetooth.contracts.UppercaseUUID
import java.lang.reflect.Type
import java.util.UUID

/**
 * Writes an UppercaseUUID as its uppercase text.
 */
class UppercaseUUIDSerializer : JsonSerializer<UppercaseUUID> {
  /**
   * The uppercase form comes from UppercaseUUID.toString, as GsonServiceTest checks.
   */
  override fun serialize(src: UppercaseUUID, typeOfSrc: Type, context: JsonSerializationContext): JsonElement =
      JsonPrimitive(src.toString())
}

/**
 * Reads an UppercaseUUID back from its text, in either case.
 */
class UppercaseUUIDDeserializer : JsonDeserializer<UppercaseUUID> {
  /**
   * Input that is not a UUID string makes UUID.fromString throw IllegalArgumentException.
   */
  override fun deserialize(json: JsonElement, typeOfT: Type, context: JsonDeserializationContext): UppercaseUUID =
      UppercaseUUID(UUID.fromString(json.asString))
}
