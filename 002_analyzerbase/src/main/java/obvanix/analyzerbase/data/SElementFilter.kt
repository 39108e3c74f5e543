/*
 * Predicate over an Element; callers decide what a true result means.
 */
package obvanix.analyzerbase.data

interface SElementFilter {
    fun filter(e: Element): Boolean
}
