// Stand-in for expo-modules-core's AppContext, with the host app's part: it creates the modules
// that expo-module.config.json lists for Android and calls their async functions as the JS would.
package expo.modules.kotlin

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import expo.modules.kotlin.functions.Queues
import expo.modules.kotlin.modules.Module
import java.io.File
import java.util.concurrent.ExecutionException
import java.util.concurrent.FutureTask
import org.json.JSONObject

class AppContext(val reactContext: Context?, config: File = File("expo-module.config.json")) {
    // The app sets the activity it shows; null when none is in front.
    var currentActivity: Activity? = null

    private val definitions = JSONObject(config.readText()).getJSONObject("android").getJSONArray("modules")
        .let { names -> (0 until names.length()).map { Class.forName(names.getString(it)) } }
        .map { type -> (type.getDeclaredConstructor().newInstance() as Module).also { it.appContext = this } }
        .map { it.definition() }
        .associateBy { it.name }

    // Returns what the function resolves with (Unit as null), or throws what it rejects with.
    fun callAsync(moduleName: String, functionName: String, vararg args: Any?): Any? {
        val function = definitions.getValue(moduleName).functions.getValue(functionName)
        val task = FutureTask { function.body(args.toList()).takeUnless { it == Unit } }
        // Unlike expo-modules-core, which hands each async call to its queue and resolves a JS
        // promise, this stub blocks the caller and runs a main-queue function inline when already
        // on the main thread.
        if (function.queue == Queues.MAIN && Looper.myLooper() != Looper.getMainLooper()) {
            Handler(Looper.getMainLooper()).post(task)
        } else {
            task.run()
        }
        return try {
            task.get()
        } catch (e: ExecutionException) {
            throw e.cause ?: e
        }
    }
}
