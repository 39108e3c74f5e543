/*
 * An SElementAssociation built from a user Element and a dependency type that also holds a mutable
 * integer elementId.
 */
package obvanix.analyzerbase.data

class ElemAssocConstructionHelper(user: Element, deptype: String, var elementId: Int) :
	SElementAssociation(user, deptype)
