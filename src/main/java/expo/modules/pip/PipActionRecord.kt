/*
 * A mutable holder for one action's id, title and icon, each starting empty.
 */
package expo.modules.pip

import expo.modules.kotlin.records.Record

/** One picture-in-picture action as JS sends it: a control id, its title and an icon name. */
class PipActionRecord : Record {
  var id: String = ""
  var title: String = ""
  var icon: String = ""
}
