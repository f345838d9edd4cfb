/*
 * Finds the class descriptor for a Java class model through one of three sources, and returns null
 * whenever the chosen lookup misses.
 */
package app.selvoza

import descriptors.ClassDescriptor
import descriptors.ClassifierDescriptor

import javacomponents.JavaResolverCache

import javamodel.ClassOrigin
import javamodel.JavaClass

import javaresolve.PackageFragmentProvider

import lookup.LookupLocation

class ClassDescriptorResolver(
  val packageFragmentProvider: PackageFragmentProvider,
  private val javaResolverCache: JavaResolverCache
) {

  // Source classes come from the resolver cache, nested classes from their outer class's scope,
  // and the rest from the first package fragment of their package.
  fun resolveClassDescriptor(javaClass: JavaClass): ClassDescriptor? {
    val fqName = javaClass.fqName()
    if (fqName != null && javaClass.origin() == ClassOrigin.SOURCE) {
      return javaResolverCache.findSourceClass(fqName)
    }
    val outerClass = javaClass.outerClass()
    if (outerClass != null) {
      // This recurses outward, so for A.B.C, C is looked up only after A and then B resolve; a
      // miss at any level returns null.
      val outerClassDescriptor: ClassDescriptor = resolveClassDescriptor(outerClass) ?: return null

      val innerClassName = javaClass.getName()
      val descriptor: ClassifierDescriptor? = outerClassDescriptor.innerClassesScope()
        .findClassifier(innerClassName, LookupLocation.FROM_JAVA_LOADER)
      return descriptor as? ClassDescriptor
    }
    // A top-level class without a qualified name has no package to search.
    if (fqName == null) {
      return null
    }
    // For p.q.Foo, parent() gives p.q, and only the first fragment of that package is searched.
    return packageFragmentProvider
      .packageFragments(fqName.parent())
      .firstOrNull()
      ?.findClass(javaClass)
  }
}
