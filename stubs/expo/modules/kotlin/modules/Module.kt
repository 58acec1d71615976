// Stand-in for expo-modules-core's Module and ModuleDefinition: just what the modules here call.
// The real runtime runs only inside a React Native app with its JS engine on a device.
package expo.modules.kotlin.modules

import expo.modules.kotlin.AppContext
import expo.modules.kotlin.functions.Queues

abstract class Module {
    lateinit var appContext: AppContext

    abstract fun definition(): ModuleDefinition
}

class ModuleDefinition(block: ModuleDefinition.() -> Unit) {
    lateinit var name: String
    val functions = mutableMapOf<String, AsyncFunctionComponent>()

    init {
        block()
    }

    fun Name(name: String) {
        this.name = name
    }

    fun AsyncFunction(name: String, body: () -> Any?) =
        AsyncFunctionComponent { body() }.also { functions[name] = it }

    // The JS arguments arrive in order and are cast to the types the lambda declares.
    inline fun <reified P0, reified P1> AsyncFunction(name: String, crossinline body: (P0, P1) -> Any?) =
        AsyncFunctionComponent { body(it[0] as P0, it[1] as P1) }.also { functions[name] = it }

    inline fun <reified P0, reified P1, reified P2> AsyncFunction(
        name: String,
        crossinline body: (P0, P1, P2) -> Any?,
    ) = AsyncFunctionComponent { body(it[0] as P0, it[1] as P1, it[2] as P2) }.also { functions[name] = it }
}

class AsyncFunctionComponent(val body: (List<Any?>) -> Any?) {
    var queue = Queues.DEFAULT

    fun runOnQueue(queue: Queues) = apply { this.queue = queue }
}
