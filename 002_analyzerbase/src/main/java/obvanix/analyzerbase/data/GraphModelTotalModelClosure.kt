/*
 * Empty class whose constructor is visible only inside its module.
 */
package obvanix.analyzerbase.data

class GraphModelTotalModelClosure internal constructor()
