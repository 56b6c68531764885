/*
 * Reads a version header and the metadata package fragment after it from one stream; use closes
 * the stream when done, even if reading throws. A new extension registry, filled by
 * MetadataExtensions.registerAll, is passed to the parser.
 */
package app.versioning

import java.io.InputStream
import kotlin.Pair
import kotlin.reflect.jvm.internal.impl.protobuf.ExtensionRegistryLite
import kotlin.reflect.jvm.internal.impl.metadata.ProtoBuf.PackageFragment as MetadataMessage

fun InputStream.readVersioned(): Pair<MetadataMessage?, BinaryVersion> {
    return use { stream ->
        val version = BinaryVersion.read(stream)

        // The payload is only parsed when the version read first is compatible
        Pair(
            if (version.isCompatibleWithCurrent()) MetadataMessage.parseFrom(
                stream,
                ExtensionRegistryLite.newInstance().also(MetadataExtensions::registerAll)
            ) else null,
            version
        )
    }
}
