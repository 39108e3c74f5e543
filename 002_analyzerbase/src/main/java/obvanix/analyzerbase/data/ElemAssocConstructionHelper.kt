package obvanix.analyzerbase.data

class ElemAssocConstructionHelper(user: obvanix.analyzerbase.data.Element, deptype: String, var elementId: Int) :
	obvanix.analyzerbase.data.SElementAssociation(user, deptype)
