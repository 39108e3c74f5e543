/*
 * Marker interface without members, so implementing it adds no methods.
 */
package obvanix.analyzerbase.data

interface ForceDetailOperationInterface
