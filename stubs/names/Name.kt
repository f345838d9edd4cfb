// Stand-in for the compiler front end's names.
package names

data class Name(val identifier: String)

/** A dotted qualified name; the root is "". */
data class FqName(val asString: String) {
  /**
   * The root's parent is the root here; Kotlin's FqName throws.
   */
  fun parent(): FqName = FqName(asString.substringBeforeLast('.', ""))
}
