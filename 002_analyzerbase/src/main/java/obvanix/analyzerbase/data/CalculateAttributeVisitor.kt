/*
 * Runs mathOperation on visited elements whose attributes it reports as applicable.
 */
package obvanix.analyzerbase.data

import obvanix.analyzerbase.util.MathOperation

class CalculateAttributeVisitor(private val mathOperation: MathOperation) : TraverseVisitor {
    override fun visit(e: Element) {
        val elemAttrs = e.elemAttrs
        if (elemAttrs != null && mathOperation.applicableFor(elemAttrs)) {
            // A mutable copy replaces e.elemAttrs, so calculate writes into that copy and the map
            // read above stays unchanged.
            e.elemAttrs = elemAttrs.toMutableMap()
            mathOperation.calculate(e.elemAttrs as MutableMap<String, String>)
        }
    }
}
