/*
 * Custom kotlinx serializers that let loosely typed JSON fields decode into Boolean and Int. Each
 * one reads the raw JSON primitive, tries its typed form, and then falls back to parsing the text
 * as a number. Encoding writes plain typed values, so a string that was read in is written back as
 * a number or boolean.
 */
package com.example.jumai.network

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonDecoder
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.jsonPrimitive

/**
 * 布尔字段：接受 true/false、0/1 以及它们的字符串形式
 */
object FlexibleBooleanSerializer : KSerializer<Boolean> {
    override val descriptor = PrimitiveSerialDescriptor("FlexibleBoolean", PrimitiveKind.BOOLEAN)

    override fun deserialize(decoder: Decoder): Boolean {
        // Non-JSON formats have no raw element to inspect, so they get the strict decoding.
        if (decoder !is JsonDecoder) return decoder.decodeBoolean()
        // An object or array here throws, since jsonPrimitive accepts only primitives.
        val primitive = decoder.decodeJsonElement().jsonPrimitive
        // Example: true or "true" gives true; 1, "1" or "2.5" give true; 0, "0", "abc" and null
        // give false, because unparseable text falls back to 0.0.
        return primitive.booleanOrNull ?: ((primitive.content.trim().toDoubleOrNull() ?: 0.0) != 0.0)
    }

    override fun serialize(encoder: Encoder, value: Boolean) = encoder.encodeBoolean(value)
}

/**
 * 整数字段：接受数字以及数字字符串（如 "12"），无法解析时为 0
 */
object FlexibleIntSerializer : KSerializer<Int> {
    override val descriptor = PrimitiveSerialDescriptor("FlexibleInt", PrimitiveKind.INT)

    override fun deserialize(decoder: Decoder): Int {
        if (decoder !is JsonDecoder) return decoder.decodeInt()
        val primitive: JsonPrimitive = decoder.decodeJsonElement().jsonPrimitive
        // Fractions truncate toward zero: "12.9" gives 12 and "-3.7" gives -3; "abc", true and
        // null give 0.
        return primitive.content.trim().toDoubleOrNull()?.toInt() ?: 0
    }

    override fun serialize(encoder: Encoder, value: Int) = encoder.encodeInt(value)
}
