// Stand-in for expo-modules-core's Queues: the queue an async function runs on.
package expo.modules.kotlin.functions

enum class Queues {
    DEFAULT,
    MAIN,
}
