/*
 * Checks how a Java class becomes a descriptor. Source classes resolve only through the cache.
 * Binary ones are found by name in the first package fragment for their package or, when nested,
 * inside the resolved scope of their outer class.
 */
package app.selvoza

import descriptors.ClassDescriptor
import descriptors.ClassifierDescriptor
import javacomponents.JavaResolverCache
import javamodel.ClassOrigin.BINARY
import javamodel.ClassOrigin.SOURCE
import javamodel.JavaClass
import javaresolve.PackageFragment
import javaresolve.PackageFragmentProvider
import names.FqName
import names.Name
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test

class ClassDescriptorResolverTest {
  private val pkg = FqName("org.example")
  private val inner = ClassDescriptor(Name("Inner"))
  /**
   * Alias is a classifier but not a class, so the lookup finds it by name yet returns nothing.
   */
  private val outer = ClassDescriptor(Name("Outer"), listOf(inner, ClassifierDescriptor(Name("Alias"))))
  private val cached = ClassDescriptor(Name("Cached"))
  /**
   * Two fragments share the package and each holds an Outer; the instance from the first fragment
   * is the one expected.
   */
  private val resolver = ClassDescriptorResolver(
    PackageFragmentProvider(
      listOf(PackageFragment(pkg, listOf(outer)), PackageFragment(pkg, listOf(ClassDescriptor(Name("Outer")))))
    ),
    JavaResolverCache(mapOf(FqName("org.example.Cached") to cached))
  )
  private val outerClass = JavaClass(FqName("org.example.Outer"), Name("Outer"), BINARY)

  private fun nested(name: String, origin: javamodel.ClassOrigin = BINARY, outer: JavaClass = outerClass) =
    JavaClass(FqName("${outer.fqName()!!.asString}.$name"), Name(name), origin, outer)

  @Test
  fun namedSourceClassesComeOnlyFromTheCache() {
    assertSame(cached, resolver.resolveClassDescriptor(JavaClass(FqName("org.example.Cached"), Name("Cached"), SOURCE)))
    // Inner exists in Outer, but a source class is not looked up there, so the result is null.
    assertNull(resolver.resolveClassDescriptor(nested("Inner", SOURCE)))
  }

  @Test
  fun binaryClassesComeFromTheOuterScopeOrTheFirstPackageFragment() {
    assertSame(outer, resolver.resolveClassDescriptor(outerClass))
    assertSame(inner, resolver.resolveClassDescriptor(nested("Inner")))
    assertNull(resolver.resolveClassDescriptor(nested("Alias")))
    // Gone resolves to nothing, so its nested class does not resolve either; a class with no
    // fqName also gives null.
    assertNull(resolver.resolveClassDescriptor(nested("Inner", outer = JavaClass(FqName("org.example.Gone"), Name("Gone"), BINARY))))
    assertNull(resolver.resolveClassDescriptor(JavaClass(null, Name("Anonymous"), BINARY)))
  }
}
