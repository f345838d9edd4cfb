/*
 * Checks how CompositeMemberContributor combines two Tagging contributors, a and then b. List
 * members concatenate, collect-into members append to the caller's own list, and collectProperty
 * folds. Each Tagging marks whatever it adds with its tag, so the expected values show both which
 * contributor acted and in what order.
 */
package app.selvoza

import descriptorimpl.PropertyDescriptor
import descriptors.ClassDescriptor
import javaresolve.ResolverContext
import names.Name
import org.junit.Assert.assertEquals
import org.junit.Test

class CompositeMemberContributorTest {
  /** Adds "<tag>.<member>" wherever it can, and appends its tag to a property's type. */
  @Suppress("UNCHECKED_CAST")
  private class Tagging(private val tag: String) : MemberContributor {
    override fun collectFunctions(thisDescriptor: ClassDescriptor, context: ResolverContext) = listOf("$tag.functions")
    /**
     * Builds on the incoming type, so the result shows the whole chain: Int, then +a, then +b.
     */
    override fun collectProperty(
      thisDescriptor: ClassDescriptor,
      propertyDescriptor: PropertyDescriptor,
      context: ResolverContext
    ) = propertyDescriptor.copy(type = "${propertyDescriptor.type}+$tag")
    /**
     * The casts are needed because the interface hands out star-projected lists, which cannot be
     * added to otherwise.
     */
    override fun collectConstructors(thisDescriptor: ClassDescriptor, result: MutableList<*>, context: ResolverContext) {
      (result as MutableList<Any>) += "$tag.constructor"
    }
    override fun collectFunctionsByName(
      thisDescriptor: ClassDescriptor, name: Name, result: MutableCollection<*>, context: ResolverContext
    ) {
      (result as MutableCollection<Any>) += "$tag.${name.identifier}()"
    }
    override fun collectNestedClassifiers(thisDescriptor: ClassDescriptor, context: ResolverContext) = listOf("$tag.classifiers")
    override fun collectPropertiesByName(
      thisDescriptor: ClassDescriptor, name: Name, result: MutableCollection<*>, context: ResolverContext
    ) {
      (result as MutableCollection<Any>) += "$tag.${name.identifier}"
    }
    override fun collectPropertiesList(
      thisDescriptor: ClassDescriptor, name: Name, result: MutableList<*>, context: ResolverContext
    ) {
      (result as MutableList<Any>) += "$tag.list.${name.identifier}"
    }
    override fun collectNestedClassNames(thisDescriptor: ClassDescriptor, context: ResolverContext) = listOf("$tag.names")
  }

  private val owner = ClassDescriptor(Name("Owner"))
  private val context = ResolverContext()
  private val property = PropertyDescriptor(Name("size"), "Int")
  private val composite = CompositeMemberContributor(listOf(Tagging("a"), Tagging("b")))

  @Test
  fun listMembersConcatenateInContributorOrder() {
    assertEquals(listOf("a.functions", "b.functions"), composite.collectFunctions(owner, context))
    assertEquals(listOf("a.classifiers", "b.classifiers"), composite.collectNestedClassifiers(owner, context))
    assertEquals(listOf("a.names", "b.names"), composite.collectNestedClassNames(owner, context))
  }

  @Test
  fun collectPropertyFoldsThroughTheContributorsInOrder() {
    // Int passes through a to become Int+a and through b to become Int+a+b; with no contributors
    // the property comes back unchanged.
    assertEquals(PropertyDescriptor(Name("size"), "Int+a+b"), composite.collectProperty(owner, property, context))
    assertEquals(property, CompositeMemberContributor(emptyList()).collectProperty(owner, property, context))
  }

  @Test
  fun collectIntoMembersAppendToTheCallersListInOrder() {
    // The list starts non-empty to show that contributors append, and never clear or replace what
    // the caller gave.
    val result = mutableListOf<Any>("given")
    composite.collectConstructors(owner, result, context)
    composite.collectFunctionsByName(owner, Name("run"), result, context)
    composite.collectPropertiesByName(owner, Name("size"), result, context)
    composite.collectPropertiesList(owner, Name("size"), result, context)
    // Within each member all of a's additions come before b's, and the members follow the order of
    // the calls.
    assertEquals(
      listOf(
        "given", "a.constructor", "b.constructor", "a.run()", "b.run()", "a.size", "b.size",
        "a.list.size", "b.list.size"
      ),
      result
    )
  }
}
