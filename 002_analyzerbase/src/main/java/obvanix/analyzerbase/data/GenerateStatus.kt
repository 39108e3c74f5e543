/*
 * Mutable holder that pairs an image-generated flag with a visualize round number.
 */
package obvanix.analyzerbase.data

class GenerateStatus(var imgGenerated: Boolean, var visualizeRound: Int)
