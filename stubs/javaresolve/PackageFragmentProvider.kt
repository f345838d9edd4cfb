// Stand-in for the compiler front end's package fragments and resolver context.
package javaresolve

import descriptors.ClassDescriptor
import javamodel.JavaClass
import names.FqName

class PackageFragment(val fqName: FqName, private val classes: List<ClassDescriptor>) {
  fun findClass(javaClass: JavaClass): ClassDescriptor? =
    classes.firstOrNull { it.name == javaClass.getName() }
}

class PackageFragmentProvider(private val fragments: List<PackageFragment>) {
  fun packageFragments(fqName: FqName): List<PackageFragment> =
    fragments.filter { it.fqName == fqName }
}

class ResolverContext
