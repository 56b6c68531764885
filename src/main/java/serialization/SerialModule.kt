/*
 * Declares what a serialization module provides: registering its serializers into a collector,
 * resolving a contextual serializer for a class with optional type-argument serializers, and
 * finding polymorphic serializers by serialized name or by runtime value.
 */
package serialization

import kotlinx.serialization.DeserializationStrategy
import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerializationStrategy
import kotlinx.serialization.modules.SerializersModuleCollector
import kotlin.reflect.KClass

sealed class SerialModule {
    abstract fun registerSerializers(collector: SerializersModuleCollector)

    abstract fun getContextual(klass: KClass<*>, typeArgumentsSerializers: List<KSerializer<*>> = emptyList()): KSerializer<*>?

    abstract fun findPolymorphicByName(baseClass: KClass<*>, serializedName: String): DeserializationStrategy<*>?

    abstract fun getPolymorphicValue(baseClass: KClass<*>, value: Any): SerializationStrategy<*>?
}
