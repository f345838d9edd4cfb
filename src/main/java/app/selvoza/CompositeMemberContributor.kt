/*
 * The order of the contributors list decides the order of concatenated entries and the order in
 * which contributors see the shared collections or the property. With an empty list, the list
 * members return empty lists, collections are left unchanged and the property comes back as passed
 * in.
 */
package app.selvoza

import descriptorimpl.PropertyDescriptor

import descriptors.ClassDescriptor

import javaresolve.ResolverContext

import names.Name

/**
 * Combines several [MemberContributor]s: list-returning members concatenate the contributors'
 * results, `collectProperty` folds the property through them in order, and the rest forward to
 * each contributor in turn.
 */
class CompositeMemberContributor(
  private val contributors: List<MemberContributor>
) : MemberContributor {

  /**
   * flatMap builds a new list and keeps duplicates when two contributors return the same entry.
   */
  override fun collectFunctions(thisDescriptor: ClassDescriptor, context: ResolverContext): List<*> =
    contributors.flatMap { it.collectFunctions(thisDescriptor, context) }

  /**
   * With contributors [a, b] this returns b.collectProperty(.., a.collectProperty(.., p, ..), ..),
   * so each contributor receives the previous one's output.
   */
  override fun collectProperty(
    thisDescriptor: ClassDescriptor,
    propertyDescriptor: PropertyDescriptor,
    context: ResolverContext
  ): PropertyDescriptor =
    contributors.fold(propertyDescriptor) { property, contributor ->
      contributor.collectProperty(thisDescriptor, property, context)
    }

  override fun collectConstructors(
    thisDescriptor: ClassDescriptor,
    result: MutableList<*>,
    context: ResolverContext
  ) {
    // All contributors append to the same result list, so later ones can see what earlier ones
    // added.
    contributors.forEach { it.collectConstructors(thisDescriptor, result, context) }
  }

  override fun collectFunctionsByName(
    thisDescriptor: ClassDescriptor,
    name: Name,
    result: MutableCollection<*>,
    context: ResolverContext
  ) {
    contributors.forEach { it.collectFunctionsByName(thisDescriptor, name, result, context) }
  }

  /**
   * These results are concatenated the same way as collectFunctions, in list order.
   */
  override fun collectNestedClassifiers(
    thisDescriptor: ClassDescriptor,
    context: ResolverContext
  ): List<*> =
    contributors.flatMap { it.collectNestedClassifiers(thisDescriptor, context) }

  override fun collectPropertiesByName(
    thisDescriptor: ClassDescriptor,
    name: Name,
    result: MutableCollection<*>,
    context: ResolverContext
  ) {
    contributors.forEach { it.collectPropertiesByName(thisDescriptor, name, result, context) }
  }

  override fun collectPropertiesList(
    thisDescriptor: ClassDescriptor,
    name: Name,
    result: MutableList<*>,
    context: ResolverContext
  ) {
    contributors.forEach { it.collectPropertiesList(thisDescriptor, name, result, context) }
  }

  override fun collectNestedClassNames(
    thisDescriptor: ClassDescriptor,
    context: ResolverContext
  ): List<*> =
    contributors.flatMap { it.collectNestedClassNames(thisDescriptor, context) }
}
