// Stand-in for Expo's module runtime (expo-modules-core): the DSL a module declares its name,
// events, functions and lifecycle with.
package expo.modules.kotlin.modules

import expo.modules.kotlin.functions.Queues
import kotlin.reflect.KType
import kotlin.reflect.typeOf

@Suppress("FunctionName")
fun Module.ModuleDefinition(block: ModuleDefinitionBuilder.() -> Unit): ModuleDefinitionData =
  ModuleDefinitionBuilder().apply(block).data

class ModuleDefinitionData {
  var name = ""
  val events = mutableListOf<String>()
  val functions = mutableMapOf<String, FunctionComponent>()
  internal val onCreate = mutableListOf<() -> Unit>()
  internal val onStartObserving = mutableListOf<Pair<String?, () -> Unit>>()
  internal val onStopObserving = mutableListOf<Pair<String?, () -> Unit>>()
  internal val onDestroy = mutableListOf<() -> Unit>()
}

/** One JavaScript-callable function: its parameter types and a body over the converted arguments. */
class FunctionComponent(
  val name: String,
  val types: List<KType>,
  val async: Boolean,
  internal val body: (Array<Any?>) -> Any?,
  internal val suspendBody: (suspend (Array<Any?>) -> Any?)? = null,
) {
  var queue = Queues.DEFAULT
    private set

  fun runOnQueue(queue: Queues): FunctionComponent = apply { this.queue = queue }
}

@Suppress("FunctionName", "UNCHECKED_CAST", "INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")
class ModuleDefinitionBuilder {
  val data = ModuleDefinitionData()

  fun Name(name: String) { data.name = name }

  fun Events(vararg names: String) { data.events += names }

  fun OnCreate(body: () -> Unit) { data.onCreate += body }

  fun OnStartObserving(event: String? = null, body: () -> Unit) { data.onStartObserving += event to body }

  fun OnStopObserving(event: String? = null, body: () -> Unit) { data.onStopObserving += event to body }

  fun OnDestroy(body: () -> Unit) { data.onDestroy += body }

  fun add(name: String, types: List<KType>, async: Boolean, body: (Array<Any?>) -> Any?) =
    FunctionComponent(name, types, async, body).also { data.functions[name] = it }

  inline fun <R> Function(name: String, crossinline body: () -> R) =
    add(name, emptyList(), false) { body() }

  // A lambda with no parameters takes the overload without any.
  @kotlin.internal.LowPriorityInOverloadResolution
  inline fun <R, reified P0> Function(name: String, crossinline body: (P0) -> R) =
    add(name, listOf(typeOf<P0>()), false) { body(it[0] as P0) }

  inline fun <R> AsyncFunction(name: String, crossinline body: () -> R) =
    add(name, emptyList(), true) { body() }

  @kotlin.internal.LowPriorityInOverloadResolution
  inline fun <R, reified P0> AsyncFunction(name: String, crossinline body: (P0) -> R) =
    add(name, listOf(typeOf<P0>()), true) { body(it[0] as P0) }

  inline fun <R, reified P0, reified P1> AsyncFunction(name: String, crossinline body: (P0, P1) -> R) =
    add(name, listOf(typeOf<P0>(), typeOf<P1>()), true) { body(it[0] as P0, it[1] as P1) }

  /**
   * Only Function with up to one parameter, AsyncFunction with up to three and Coroutine with
   * exactly one are declared here; Expo's DSL has overloads for more parameters.
   */
  inline fun <R, reified P0, reified P1, reified P2> AsyncFunction(name: String, crossinline body: (P0, P1, P2) -> R) =
    add(name, listOf(typeOf<P0>(), typeOf<P1>(), typeOf<P2>()), true) { body(it[0] as P0, it[1] as P1, it[2] as P2) }

  /** `AsyncFunction("name") Coroutine { a: A -> … }`: a suspending body. */
  fun AsyncFunction(name: String) = CoroutineFunctionBuilder(this, name)

  class CoroutineFunctionBuilder(val builder: ModuleDefinitionBuilder, val name: String) {
    inline infix fun <R, reified P0> Coroutine(noinline body: suspend (P0) -> R): FunctionComponent =
      FunctionComponent(name, listOf(typeOf<P0>()), true, { }, { body(it[0] as P0) })
        .also { builder.data.functions[name] = it }
  }
}
