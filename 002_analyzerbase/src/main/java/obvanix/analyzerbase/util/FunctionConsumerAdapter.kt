/*
 * Wraps a Kotlin function as a java.util.function.Consumer, passing each accepted value straight
 * to it.
 */
package obvanix.analyzerbase.util

import java.util.function.Consumer

internal class FunctionConsumerAdapter(private val function: (Any?) -> Unit) : Consumer<Any?> {
    override fun accept(t: Any?) {
        this.function(t)
    }
}
