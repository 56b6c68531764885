/*
 * Converts permission strings to and from a protobuf message that stores each one as UTF-8 bytes;
 * toModel reads a null byte-array list as empty and merges duplicate strings into a set.
 */
package io.appmetrica.analytics.remotepermissions.impl

import io.appmetrica.analytics.coreapi.internal.data.ProtobufConverter
import kotlin.text.Charsets.UTF_8

class PermissionsConverter : ProtobufConverter<Permissions, PermissionsProto> {

    override fun fromModel(model: Permissions): PermissionsProto = PermissionsProto().apply {
        values = model.values.map {
            it.toByteArray(UTF_8)
        }.toTypedArray()
    }

    override fun toModel(proto: PermissionsProto): Permissions {
        val values = (proto.values ?: emptyArray())
            .map {
                String(it, UTF_8)
            }
            .toSet()
        return Permissions(values)
    }
}
