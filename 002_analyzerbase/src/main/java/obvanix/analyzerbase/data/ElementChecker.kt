/*
 * Single-method test that returns true or false for an Element.
 */
package obvanix.analyzerbase.data

interface ElementChecker {
    fun check(element: Element): Boolean
}
