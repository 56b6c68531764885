/*
 * Adds every built-ins protobuf extension to the given registry, so messages parsed with it read
 * those extension fields instead of leaving them unknown.
 */
package app.versioning

import kotlin.reflect.jvm.internal.impl.metadata.builtins.BuiltInsProtoBuf
import kotlin.reflect.jvm.internal.impl.protobuf.ExtensionRegistryLite

/**
 * The metadata extensions a registry needs to parse the versioned payload (kotlin-reflect's
 * BuiltInsProtoBuf).
 */
object MetadataExtensions {
    fun registerAll(registry: ExtensionRegistryLite) {
        BuiltInsProtoBuf.registerAllExtensions(registry)
    }
}
