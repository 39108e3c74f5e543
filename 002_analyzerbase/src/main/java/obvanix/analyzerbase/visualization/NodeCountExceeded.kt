/*
 * Thrown when a node count exceeds its limit; the message shows both values.
 */
package obvanix.analyzerbase.visualization

class NodeCountExceeded(count: Int, limit: Int) : Throwable(message = "Node count exceeded: $count > $limit")
