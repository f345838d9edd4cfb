// Stand-in for the compiler front end's cache of classes resolved from source.
package javacomponents

import descriptors.ClassDescriptor
import names.FqName

class JavaResolverCache(private val sourceClasses: Map<FqName, ClassDescriptor>) {
  fun findSourceClass(fqName: FqName): ClassDescriptor? = sourceClasses[fqName]
}
