// Stand-in for the Expo host (expo-modules-core), which cannot be built or loaded here.
// Written from this project's callers: only what they use, plus the host's side that calls them.
package expo.modules.kotlin.modules

import android.content.Context
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.Promise
import expo.modules.kotlin.PromiseResult
import kotlin.reflect.KClass
import android.view.View as AndroidView

abstract class Module {
  /** Handed in by the host when it loads the module. */
  lateinit var appContext: AppContext

  abstract fun definition(): ModuleDefinition

  /** Sends an event to the JS side. */
  fun sendEvent(name: String, body: Map<String, Any?>) = appContext.emit(name, body)

  // A member extension, so that a lambda without parameters takes ModuleDefinition's own Function.
  @Suppress("FunctionName", "UNCHECKED_CAST")
  fun <P0, R> ModuleDefinition.Function(name: String, body: (P0) -> R) {
    functions[name] = { args -> body(args[0] as P0) }
  }
}

/**
 * What a module declares. The host keeps it and calls the functions, sets the view props and
 * destroys the module by name, as JS asks.
 */
@Suppress("FunctionName", "UNCHECKED_CAST")
class ModuleDefinition(block: ModuleDefinition.() -> Unit) {
  var name = ""
    private set
  val events = mutableListOf<String>()
  var view: ViewDefinition<*>? = null
    private set
  internal val functions = HashMap<String, (List<Any?>) -> Any?>()
  private val asyncFunctions = HashMap<String, (List<Any?>, Promise) -> Unit>()
  private var onDestroy: () -> Unit = {}

  fun Name(name: String) {
    this.name = name
  }

  fun Events(vararg names: String) {
    events += names
  }

  fun <R> Function(name: String, body: () -> R) {
    functions[name] = { body() }
  }

  fun AsyncFunction(name: String, body: (Promise) -> Unit) {
    asyncFunctions[name] = { _, promise -> body(promise) }
  }

  fun <P0> AsyncFunction(name: String, body: (P0, Promise) -> Unit) {
    asyncFunctions[name] = { args, promise -> body(args[0] as P0, promise) }
  }

  fun <T : AndroidView> View(viewClass: KClass<T>, block: ViewDefinition<T>.() -> Unit) {
    view = ViewDefinition(viewClass).apply(block)
  }

  fun OnDestroy(body: () -> Unit) {
    onDestroy = body
  }

  // The host's side.
  fun call(name: String, vararg args: Any?): Any? = functions.getValue(name)(args.toList())

  fun callAsync(name: String, vararg args: Any?): PromiseResult =
    PromiseResult().also { asyncFunctions.getValue(name)(args.toList(), it) }

  fun destroy() = onDestroy()

  init {
    block()
  }
}

@Suppress("FunctionName", "UNCHECKED_CAST")
class ViewDefinition<T : AndroidView>(private val viewClass: KClass<T>) {
  private val props = HashMap<String, (T, Any?) -> Unit>()

  fun <P> Prop(name: String, setter: (T, P) -> Unit) {
    props[name] = { view, value -> setter(view, value as P) }
  }

  // The host's side: views are made with (Context, AppContext), props are set by name.
  fun createView(context: Context, appContext: AppContext): T =
    viewClass.java.getConstructor(Context::class.java, AppContext::class.java).newInstance(context, appContext)

  fun setProp(view: AndroidView, name: String, value: Any?) = props.getValue(name)(view as T, value)
}
