package obvanix.analyzerbase.data

/**
 * Depth-first, pre-order walk: children first, then the next sibling up the ancestor chain.
 */
class ElemIterator(internal var current: Element) : Iterator<Element> {

	override fun hasNext(): Boolean {
		// Any child means there is a next element; otherwise it depends on a later sibling of this
		// element or of an ancestor.
		if (current.childNodes != null && current.childNodes!!.size > 0) {
			return true
		}

		return current.hasSiblingRecursive()
	}

	override fun next(): Element {
		if (current.childNodes != null && current.childNodes!!.size > 0) {
			// first go depth - into the child we go (the first AST node)
			current = current.childNodes!![0]
			return current
		}


		//----------------------
		// We have no more depth - we then go recursively up
		//----------------------

		if (current.parent != null) {
			// hasNext reported a sibling exists, so a null here means the tree changed during
			// iteration.
			val e = current.fetchNextSiblingRecursive()
			if (e != null) {
				current = e!!
				return current
			} else {
				throw Exception("Inconsistent data structure 2!")
			}

		} else {
			// Only a parentless element with no children gets here, and hasNext would have
			// returned false, so this is reached only when next is called without checking
			// hasNext.
			throw Exception("Inconsistent data structure 1!")
		}


	}

	fun remove() {
		current.remove()
	}

	/**
	 * The copy starts at the same element but moves on its own.
	 */
	fun copyIterator(): ElemIterator {
		return ElemIterator(current)
	}
}
