/*
 * Declares a factory that builds the package fragment provider for built-in declarations, and
 * finds its implementation through Java's ServiceLoader. The companion's lazy property loads it
 * once, using this interface's own class loader, and throws if none is registered.
 */
package app.builtins

import java.util.ServiceLoader

import kotlin.reflect.jvm.internal.impl.descriptors.deserialization.AdditionalClassPartsProvider
import kotlin.reflect.jvm.internal.impl.descriptors.deserialization.PlatformDependentDeclarationFilter
import kotlin.reflect.jvm.internal.impl.descriptors.ModuleDescriptor
import kotlin.reflect.jvm.internal.impl.descriptors.PackageFragmentProvider
import kotlin.reflect.jvm.internal.impl.storage.StorageManager

interface BuiltInsLoader {
  fun createPackageFragmentProvider(storageManager: StorageManager, module: ModuleDescriptor, classDescriptorFactories: MutableIterable<*>, declarationFilter: PlatformDependentDeclarationFilter, classPartsProvider: AdditionalClassPartsProvider?, isFallback: Boolean): PackageFragmentProvider

  companion object {
    /**
     * Publication mode lets concurrent first readers each run the lookup, but only the first
     * finished value is stored and returned.
     */
    val loader: BuiltInsLoader by lazy(mode = LazyThreadSafetyMode.PUBLICATION) {
        // Only the first registered implementation is used; any others are ignored.
        ServiceLoader.load(
            BuiltInsLoader::class.java,
            BuiltInsLoader::class.java.classLoader
        ).firstOrNull() ?: error("No BuiltInsLoader implementation was found. Please ensure that the META-INF/services/ is not stripped from your application and that the Java virtual machine is not running under a security manager")
    }
  }
}
