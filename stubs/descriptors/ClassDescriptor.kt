// Stand-in for the compiler front end's class descriptors.
package descriptors

import lookup.LookupLocation
import names.Name

open class ClassifierDescriptor(val name: Name)

class ClassDescriptor(
  name: Name,
  private val innerClassifiers: List<ClassifierDescriptor> = emptyList()
) : ClassifierDescriptor(name) {
  fun innerClassesScope(): ClassifierScope = ClassifierScope(innerClassifiers)
}

class ClassifierScope(private val classifiers: List<ClassifierDescriptor>) {
  fun findClassifier(name: Name, location: LookupLocation): ClassifierDescriptor? =
    classifiers.firstOrNull { it.name == name }
}
