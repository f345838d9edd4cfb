// Stand-in for the compiler front end's model of a Java class.
package javamodel

import names.FqName
import names.Name

enum class ClassOrigin { SOURCE, BINARY }

class JavaClass(
  private val fqName: FqName?,
  private val simpleName: Name,
  private val origin: ClassOrigin,
  private val outerClass: JavaClass? = null
) {
  fun fqName(): FqName? = fqName
  fun origin(): ClassOrigin = origin
  fun outerClass(): JavaClass? = outerClass
  fun getName(): Name = simpleName
}
