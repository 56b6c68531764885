/*
 * Tells whether a class is the companion object of a top-level number, String, Boolean or Enum
 * class.
 */
package app.builtins

import kotlin.reflect.jvm.internal.impl.descriptors.ClassDescriptor
import kotlin.reflect.jvm.internal.impl.resolve.descriptorUtil.DescriptorUtilsKt.getClassId
import kotlin.reflect.jvm.internal.impl.resolve.DescriptorUtils

/**
 * A class with no outer class id never matches, since the set holds only non-null ids.
 */
fun PrimitiveTypes.isPlatformMapped(classDescriptor: ClassDescriptor): Boolean = DescriptorUtils.isCompanionObject(classDescriptor) && fqNames
        .contains(getClassId(classDescriptor)?.outerClassId)
