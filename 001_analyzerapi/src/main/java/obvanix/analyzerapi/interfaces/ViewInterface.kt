/*
 * Common contract for views shown against a given AWT Component.
 */
package obvanix.analyzerapi.interfaces

import java.awt.Component

interface ViewInterface {
    fun show(o: Component)
}
