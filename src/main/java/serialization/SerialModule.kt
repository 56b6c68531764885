package serialization

import de.a_2
import de.b_2
import de.h_2
import serialization.d_2
import kotlin.reflect.KClass

sealed class SerialModule {
    /**
     * Each module adds its serializers to the given collector.
     */
    abstract fun registerSerializers(collector: d_2)

    /**
     * Returns null when the module has no serializer for the class.
     */
    abstract fun getContextual(klass: KClass<*>, typeArgumentsSerializers: List<b_2<*>> = emptyList()): b_2<*>?

    abstract fun findPolymorphicByName(baseClass: KClass<*>, serializedName: String): a_2<*>?

    abstract fun getPolymorphicValue(baseClass: KClass<*>, value: Any): h_2<*>?
}
