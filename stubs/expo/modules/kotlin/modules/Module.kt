// Stand-in for the Expo module runtime (expo-modules-core needs React Native's native runtime,
// which cannot run here): a module, its definition DSL, and calls by name as JS makes them.
package expo.modules.kotlin.modules

import expo.modules.kotlin.AppContext
import expo.modules.kotlin.records.Record
import kotlin.reflect.KClass
import kotlin.reflect.KType
import kotlin.reflect.typeOf

abstract class Module {
  /** Set by the host when it installs the module. */
  lateinit var appContext: AppContext

  abstract fun definition(): ModuleDefinitionData

  /** Delivers the event to the host's listener; throws without a React context. */
  fun sendEvent(name: String, body: Map<String, Any?>) = appContext.emit(name, body)
}

fun ModuleDefinition(block: ModuleDefinitionData.() -> Unit): ModuleDefinitionData =
  ModuleDefinitionData().apply(block)

class ModuleDefinitionData {
  var name = ""
    private set
  val events = mutableListOf<String>()
  var onCreate: () -> Unit = {}
    private set
  var onDestroy: () -> Unit = {}
    private set
  @PublishedApi internal val functions = mutableMapOf<String, (List<Any?>) -> Any?>()

  fun Name(name: String) { this.name = name }
  fun Events(vararg names: String) { events += names }
  fun OnCreate(body: () -> Unit) { onCreate = body }
  fun OnDestroy(body: () -> Unit) { onDestroy = body }

  // Not generic, so that a lambda without parameters picks this one.
  fun Function(name: String, body: () -> Any?) {
    functions[name] = { body() }
  }
  inline fun <R, reified P0> Function(name: String, crossinline body: (P0) -> R) {
    functions[name] = { body(arg(it, 0)) }
  }
  inline fun <R, reified P0, reified P1, reified P2> Function(name: String, crossinline body: (P0, P1, P2) -> R) {
    functions[name] = { body(arg(it, 0), arg(it, 1), arg(it, 2)) }
  }

  // Promises resolve with the body's result; this host runs the body on the caller's thread.
  fun AsyncFunction(name: String, body: () -> Any?) = Function(name, body)
  // Expo hands JS a promise and runs the body asynchronously; here call returns the body's result,
  // or throws its exception, at once.
  inline fun <R, reified P0> AsyncFunction(name: String, crossinline body: (P0) -> R) = Function(name, body)
  inline fun <R, reified P0, reified P1, reified P2> AsyncFunction(name: String, crossinline body: (P0, P1, P2) -> R) =
    Function(name, body)
  inline fun <R, reified P0, reified P1, reified P2, reified P3> AsyncFunction(
    name: String, crossinline body: (P0, P1, P2, P3) -> R
  ) {
    functions[name] = { body(arg(it, 0), arg(it, 1), arg(it, 2), arg(it, 3)) }
  }
  inline fun <R, reified P0, reified P1, reified P2, reified P3, reified P4> AsyncFunction(
    name: String, crossinline body: (P0, P1, P2, P3, P4) -> R
  ) {
    functions[name] = { body(arg(it, 0), arg(it, 1), arg(it, 2), arg(it, 3), arg(it, 4)) }
  }

  /** Calls a function as JS does: missing arguments are undefined (null), and so is a Unit result. */
  fun call(function: String, vararg args: Any?): Any? =
    (functions[function] ?: throw IllegalArgumentException("$name has no function $function"))(args.toList())
      .takeUnless { it == Unit }

  @PublishedApi internal inline fun <reified T> arg(args: List<Any?>, index: Int): T =
    convert(args.getOrNull(index), typeOf<T>()) as T
}

/** Converts a JS value (number, array, object as a map) to the parameter's Kotlin type. */
@PublishedApi internal fun convert(value: Any?, type: KType): Any? {
  val target = type.classifier as? KClass<*> ?: return value
  return when {
    value == null -> null
    target == Int::class -> (value as Number).toInt()
    target == List::class -> (value as List<*>).map { convert(it, type.arguments[0].type!!) }
    // Any declared field whose name is a key gets the raw map value, with no type conversion and
    // no @Field needed; Expo fills only @Field properties and converts each value to its type.
    value is Map<*, *> && Record::class.java.isAssignableFrom(target.java) ->
      target.java.getDeclaredConstructor().newInstance().also { record ->
        for (field in target.java.declaredFields) {
          if (value.containsKey(field.name)) {
            field.isAccessible = true
            field.set(record, value[field.name])
          }
        }
      }
    else -> value
  }
}
