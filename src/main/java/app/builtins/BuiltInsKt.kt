package app.builtins

import descriptors.ClassDescriptor
import descriptorutil.classId
import resolve.DescriptorUtils

/**
 * Companion objects only; a null class id gives false.
 */
fun PrimitiveTypes.isPlatformMapped(classDescriptor: ClassDescriptor): Boolean = DescriptorUtils.isCompanionObject(classDescriptor) && fqNames
        .contains(classDescriptor.classId?.outerClassId)
