// Stand-in for Expo's module runtime and React Native's bridge: finds the app's module list in
// expo.modules.ExpoModulesPackageList as Expo's autolinking leaves it, creates the modules and
// packages, dispatches JavaScript calls by module and function name, settles their promises and
// delivers events to JavaScript listeners (on the main thread, as on React Native's JS thread).
package expo.modules.kotlin

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import expo.modules.core.interfaces.Package
import expo.modules.kotlin.exception.CodedException
import expo.modules.kotlin.functions.Queues
import expo.modules.kotlin.modules.FunctionComponent
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinitionData
import expo.modules.kotlin.records.Field
import expo.modules.kotlin.records.Record
import java.util.concurrent.Executors
import kotlin.coroutines.Continuation
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.coroutines.startCoroutine
import kotlin.reflect.KClass
import kotlin.reflect.KMutableProperty1
import kotlin.reflect.KType
import kotlin.reflect.full.createInstance
import kotlin.reflect.full.findAnnotation
import kotlin.reflect.full.isSubclassOf
import kotlin.reflect.full.memberProperties
import org.json.JSONArray
import org.json.JSONObject

class ModuleHost private constructor(val context: Context) {
  var activity: Activity? = null
  val packages: List<Package>
  val modules = linkedMapOf<String, Module>()
  private val definitions = mutableMapOf<Module, ModuleDefinitionData>()
  private val listeners = mutableMapOf<String, MutableList<(Any?) -> Unit>>()
  private val main = Handler(Looper.getMainLooper())
  private val queue = Executors.newSingleThreadExecutor { Thread(it, "expo.modules.AsyncFunctionQueue").apply { isDaemon = true } }

  init {
    val list = Class.forName("expo.modules.ExpoModulesPackageList")
    @Suppress("UNCHECKED_CAST")
    packages = list.getMethod("getPackageList").invoke(null) as List<Package>
    packages.forEach { Log.i(TAG, "package ${it.javaClass.name} created") }
    @Suppress("UNCHECKED_CAST")
    val classes = list.getMethod("getModulesList").invoke(list.getDeclaredConstructor().newInstance()) as List<Class<out Module>>
    for (type in classes) {
      val module = type.getDeclaredConstructor().newInstance()
      module.appContext = AppContext(this)
      val definition = module.definition()
      definitions[module] = definition
      modules[definition.name] = module
      Log.i(TAG, "module ${definition.name} (${type.name}) created")
    }
    definitions.values.forEach { definition -> definition.onCreate.forEach { it() } }
  }

  /** Calls `module.function(args)` as JavaScript does; the promise settles with its result. */
  fun call(moduleName: String, functionName: String, args: JSONArray, promise: Promise) {
    val module = modules[moduleName] ?: return promise.reject("ERR_MODULE_NOT_FOUND", "Cannot find native module '$moduleName'", null)
    val function = definitions.getValue(module).functions[functionName]
      ?: return promise.reject("ERR_FUNCTION_NOT_FOUND", "Cannot find function '$functionName' of '$moduleName'", null)
    val arguments = try {
      convertArguments(function, args, promise)
    } catch (e: Exception) {
      return promise.reject("ERR_ARGUMENT_CAST", "$functionName: ${e.message}", e)
    }
    val takesPromise = function.types.lastOrNull()?.classifier == Promise::class
    val run = Runnable {
      val suspendBody = function.suspendBody
      if (suspendBody != null) {
        // The coroutine starts with an empty context, so it runs on the queue thread only until
        // its first suspension and then resumes on whichever thread resumes it, with no scope that
        // cancels it on destroy; Expo instead launches coroutine functions in a coroutine scope of
        // its own runtime.
        suspendBody.startCoroutine(arguments, Continuation(EmptyCoroutineContext) { result ->
          result.fold({ promise.resolve(plain(it)) }, { rejectWith(promise, it) })
        })
        return@Runnable
      }
      try {
        val result = function.body(arguments)
        if (!takesPromise) promise.resolve(plain(result))
      } catch (e: Throwable) {
        rejectWith(promise, e)
      }
    }
    when {
      !function.async -> run.run()
      function.queue == Queues.MAIN -> main.post(run)
      else -> queue.execute(run)
    }
  }

  fun addListener(moduleName: String, event: String, listener: (Any?) -> Unit) {
    val module = modules.getValue(moduleName)
    val list = listeners.getOrPut("$moduleName.$event") { mutableListOf() }
    list += listener
    if (list.size == 1) observing(definitions.getValue(module).onStartObserving, event)
  }

  fun removeListener(moduleName: String, event: String) {
    val list = listeners["$moduleName.$event"] ?: return
    // Each call drops every listener of the event and runs OnStopObserving again, even when the
    // list was already empty; with React Native and Expo the JavaScript side removes subscriptions
    // by count, and stop observing follows only when the last one goes.
    list.clear()
    observing(definitions.getValue(modules.getValue(moduleName)).onStopObserving, event)
  }

  internal fun emit(module: Module, event: String, body: Any?) {
    val name = definitions[module]?.name ?: return
    val targets = listeners["$name.$event"]?.toList() ?: return
    main.post { targets.forEach { it(body) } }
  }

  /** The JavaScript side goes away: its listeners are removed, then the modules' OnDestroy runs. */
  fun destroy() {
    listeners.filterValues { it.isNotEmpty() }.keys.forEach { key -> removeListener(key.substringBefore('.'), key.substringAfter('.')) }
    definitions.values.forEach { definition -> definition.onDestroy.forEach { it() } }
    queue.shutdown()
    if (current === this) current = null
  }

  private fun observing(blocks: List<Pair<String?, () -> Unit>>, event: String) =
    blocks.filter { it.first == null || it.first == event }.forEach { it.second() }

  private fun rejectWith(promise: Promise, error: Throwable) {
    if (error is CodedException) promise.reject(error.code, error.message, error)
    else promise.reject("ERR_UNEXPECTED", error.message ?: error.javaClass.simpleName, error)
  }

  private fun convertArguments(function: FunctionComponent, args: JSONArray, promise: Promise): Array<Any?> =
    function.types.mapIndexed { index, type ->
      if (type.classifier == Promise::class) promise else convert(args.opt(index), type)
    }.toTypedArray()

  private fun convert(value: Any?, type: KType): Any? {
    if (value == null || value == JSONObject.NULL) {
      require(type.isMarkedNullable) { "a value of type $type is required" }
      return null
    }
    val kind = type.classifier as KClass<*>
    return when {
      kind == String::class -> value as? String ?: throw IllegalArgumentException("$value is not a String")
      kind == Int::class -> (value as Number).toInt()
      kind == Long::class -> (value as Number).toLong()
      kind == Double::class -> (value as Number).toDouble()
      kind == Boolean::class -> value as Boolean
      // Lists and maps only pass through plain, so their elements keep the types they had in the
      // JSON and are not converted to the declared element type, as Expo's type converters do.
      kind == Map::class -> plain(value)
      kind == List::class -> plain(value)
      kind.isSubclassOf(Record::class) -> record(value as JSONObject, kind)
      else -> value
    }
  }

  private fun record(json: JSONObject, kind: KClass<*>): Any {
    val instance = kind.createInstance()
    for (property in kind.memberProperties) {
      if (property !is KMutableProperty1<*, *> || property.findAnnotation<Field>() == null) continue
      if (!json.has(property.name)) continue
      @Suppress("UNCHECKED_CAST")
      (property as KMutableProperty1<Any, Any?>).set(instance, convert(json.get(property.name), property.returnType))
    }
    return instance
  }

  companion object {
    private const val TAG = "ExpoModulesHost"

    var current: ModuleHost? = null
      private set

    /** The running host, created with the app's modules and packages when there is none. */
    fun start(context: Context): ModuleHost = current ?: ModuleHost(context.applicationContext).also { current = it }

    /** JSON values, Bundles and Kotlin collections as plain maps, lists and values. */
    fun plain(value: Any?): Any? = when (value) {
      null, Unit, JSONObject.NULL -> null
      is JSONObject -> value.keys().asSequence().associateWith { plain(value.get(it)) }
      is JSONArray -> (0 until value.length()).map { plain(value.get(it)) }
      is Bundle -> value.keySet().associateWith { @Suppress("DEPRECATION") plain(value.get(it)) }
      is Map<*, *> -> value.entries.associate { it.key.toString() to plain(it.value) }
      is Iterable<*> -> value.map { plain(it) }
      is Array<*> -> value.map { plain(it) }
      else -> value
    }
  }
}
