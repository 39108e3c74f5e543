/*
 * A validation error whose message names the rejected operator and lists the supported ones,
 * comma-separated.
 */
package obvanix.analyzerbase.data

import obvanix.analyzerbase.util.Util

class UnknownOperatorException(var givenOp: String, var supported: Collection<String>) : ValidationException("Unknown operator given: $givenOp Supported: " + Util.joinList(supported, ", "))
