/*
 * Derives one attribute from two numeric ones. The constructor fixes an operator and two attribute
 * keys, and applicableFor checks that both keys exist. calculate parses both values as floats and
 * stores the result under a key that joins both names: op "*", x "a", y "b" with values 2 and 3
 * gives "a_multiply_b" = "6.0".
 */
package obvanix.analyzerbase.util

class MathOperation(private val op: String, private val x: String, private val y: String)
{
    fun applicableFor(attributes: Map<String, String>): Boolean {
        return attributes.containsKey(x) && attributes.containsKey(y)
    }

    fun calculate(attributes: MutableMap<String, String>) {
        try {
            // calculate expects both keys to be present, which is what applicableFor checks.
            val xs = attributes[x]
            val xsf = java.lang.Float.parseFloat(xs)

            val ys = attributes[y]
            val ysf = java.lang.Float.parseFloat(ys)

            // An operator other than these four, a value that is not numeric, or a zero divisor
            // leaves the map unchanged.
            if (op == "*") {
                attributes[x +"_multiply_"+ y] = (xsf * ysf).toString()
            } else if (op == "/") {
                if (ysf != 0f) {
                    attributes[x +"_divivided_"+ y] = (xsf / ysf).toString()
                }
            } else if (op == "+") {
                attributes[x +"_plus_"+ y] = (xsf + ysf).toString()
            } else if (op == "-") {
                attributes[x +"_minus_"+ y] = (xsf - ysf).toString()
            }
        } catch (e: NumberFormatException) { }
    }

}
