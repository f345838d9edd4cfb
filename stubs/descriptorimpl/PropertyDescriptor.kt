// Stand-in for the compiler front end's property descriptor.
package descriptorimpl

import names.Name

data class PropertyDescriptor(val name: Name, val type: String)
