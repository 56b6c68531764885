/*
 * Keeps the class ids of the number types, String, Boolean and Enum.
 */
package app.builtins

import kotlin.reflect.jvm.internal.impl.builtins.PrimitiveType
import kotlin.reflect.jvm.internal.impl.builtins.StandardNames
import kotlin.reflect.jvm.internal.impl.name.ClassId

object PrimitiveTypes {
  /**
   * A getter, not a stored field, so every read returns the same set as primitiveFqNames.
   */
  val fqNames: Set<ClassId>
    get() = primitiveFqNames

  // Top-level class ids of the number types, String, Boolean and Enum.
  val primitiveFqNames: Set<ClassId> = ((PrimitiveType.NUMBER_TYPES.map(StandardNames::getPrimitiveFqName).plus(StandardNames.FqNames.string.toSafe())
        .plus(StandardNames.FqNames._boolean.toSafe()) + StandardNames.FqNames._enum.toSafe()).map(ClassId::topLevel).toSet())
}
