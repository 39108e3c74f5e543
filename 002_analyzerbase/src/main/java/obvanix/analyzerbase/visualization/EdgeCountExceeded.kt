/*
 * Thrown when an edge count exceeds its limit; the message shows both values.
 */
package obvanix.analyzerbase.visualization

class EdgeCountExceeded(count: Int, limit: Int) : Throwable(message = "Edge count exceeded: $count > $limit")
