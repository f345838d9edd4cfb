// Stand-in for the compiler front end's lookup locations.
package lookup

enum class LookupLocation { FROM_JAVA_LOADER }
