/*
 * Declares the hooks through which several contributors add members to one class while it is
 * resolved. CompositeMemberContributor runs them in list order: it concatenates what the list
 * members return, lets each collect-into member append to the same caller's list, and passes the
 * property from one collectProperty to the next.
 */
package app.selvoza

import descriptorimpl.PropertyDescriptor

import descriptors.ClassDescriptor

import javaresolve.ResolverContext

import names.Name

/**
 * Contributes members to a class while it is resolved: list members return what it adds, the
 * collect-into members append to the caller's list, and `collectProperty` returns the property,
 * changed or not.
 */
interface MemberContributor {
  fun collectFunctions(thisDescriptor: ClassDescriptor, context: ResolverContext): List<*>

  /**
   * Returns the given property when there is nothing to change; in a composite the result is
   * passed on to the next contributor.
   */
  fun collectProperty(
    thisDescriptor: ClassDescriptor,
    propertyDescriptor: PropertyDescriptor,
    context: ResolverContext
  ): PropertyDescriptor

  fun collectConstructors(thisDescriptor: ClassDescriptor, result: MutableList<*>, context: ResolverContext)

  fun collectFunctionsByName(
    thisDescriptor: ClassDescriptor,
    name: Name,
    result: MutableCollection<*>,
    context: ResolverContext
  )

  fun collectNestedClassifiers(thisDescriptor: ClassDescriptor, context: ResolverContext): List<*>

  fun collectPropertiesByName(
    thisDescriptor: ClassDescriptor,
    name: Name,
    result: MutableCollection<*>,
    context: ResolverContext
  )

  fun collectPropertiesList(
    thisDescriptor: ClassDescriptor,
    name: Name,
    result: MutableList<*>,
    context: ResolverContext
  )

  fun collectNestedClassNames(thisDescriptor: ClassDescriptor, context: ResolverContext): List<*>
}
