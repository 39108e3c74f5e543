/*
 * Parses and evaluates one attribute condition such as size>10, name!=foo, or a bare name that
 * only has to be present. Both constructors fill name, value and type and try to pre-parse the
 * value as a float, and checkAttribute then tests a candidate value against them. The companion
 * maps each type to its symbol for toString and to a readable operator name used for lookup and
 * validation.
 */
package obvanix.analyzerbase.data

import java.util.ArrayList

public class AttributeRestriction {
    lateinit var name: String
    lateinit var value: String
    lateinit var type: RestrictType
    private var fval: Float = 0.toFloat()
    private var notfloat: Boolean = false
    /**
     * Set only by the string constructor when the value was quoted; it switches = and != from
     * substring matching to whole-string equality.
     */
    private var exact: Boolean = false

    constructor(toattr: String) {

        // "!=" is tried before "=" so that a!=b is not split into a! and b. Example: size>10 gives
        // one part for != and for =, then [size, 10] for >. Trailing empty parts are dropped, so
        // a= has one part and becomes an existence check on the name a=.
        var splitParts = toattr.split("!=".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
        if (splitParts.size == 2) {
            type = RestrictType.RestrictNotEquals
        } else {
            splitParts = toattr.split("=".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
            if (splitParts.size == 2) {
                type = RestrictType.RestrictEquals
            } else {
                splitParts = toattr.split(">".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                if (splitParts.size == 2) {
                    type = RestrictType.RestrictGreaterThan
                } else {
                    splitParts = toattr.split("<".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                    if (splitParts.size == 2) {
                        type = RestrictType.RestrictLessthan
                    } else {
                        type = RestrictType.RestrictExists
                        splitParts = arrayOf(toattr, "")
                    }
                }
            }
        }

        this.name = splitParts[0]
        this.value = splitParts[1]
        exact = false
        // Example: name="foo" gives value foo with exact set; a lone quote character is too short
        // and is kept as is.
        if (this.value.length > 1 && this.value.startsWith("\"") && this.value.endsWith("\"")) {
            exact = true
            this.value = this.value.substring(1, this.value.length - 1)
        }

        try {
            fval = java.lang.Float.parseFloat(this.value)
        } catch (nfe: NumberFormatException) {
            notfloat = true
        }

    }

    /**
     * Takes only the first element of each collection, so an empty one makes next() throw; exact
     * stays false on this path.
     */
    @Throws(UnknownOperatorException::class)
    constructor(nameArgs: Collection<String>, opArgs: Collection<String>, valueArgs: Collection<String>) {

        this.name = nameArgs.iterator().next()
        this.value = valueArgs.iterator().next()
        this.type = mapToType(opArgs.iterator().next())

        try {
            this.fval = java.lang.Float.parseFloat(this.value)
        } catch (nfe: NumberFormatException) {
            this.notfloat = true
        }

    }

    /**
     * Reverse lookup from a readable name such as greater than to its type; no name leads to
     * RestrictExists.
     */
    @Throws(UnknownOperatorException::class)
    private fun mapToType(s: String): RestrictType {
        for ((key, value) in opNames) {
            if (value == s) {
                return key
            }
        }
        throw UnknownOperatorException(s, opNames.values)
    }

    fun checkAttribute(v: String?): Boolean {
        if (type == RestrictType.RestrictExists) {
            return v != null
        }

        if (v == null && type == RestrictType.RestrictNotEquals) {
            return true
        }

        if (v == null && type != RestrictType.RestrictNotEquals) {
            return false
        }

        if (type == RestrictType.RestrictEquals) {
            // Without quotes the match is by substring, so value 10 matches 100 and 210.
            return if (!exact) v!!.contains(value) else v == value
        }

        if (type == RestrictType.RestrictNotEquals) {
            return if (!exact) !v!!.contains(value) else v != value
        }

        if (notfloat) {
            System.err.println("Unknown syntax with value=" + value)
            return true
        }

        if (type != RestrictType.RestrictGreaterThan && type != RestrictType.RestrictLessthan) {
            System.err.println("Unknown syntax with value=" + value)
            return true
        }

        // Comparisons are strict: with fval 10, a value of 10 passes neither > nor <, and a value
        // that is not a number fails.
        try {
            val f = java.lang.Float.parseFloat(v!!)
            return if (type == RestrictType.RestrictGreaterThan && f > fval) {
                true
            } else type == RestrictType.RestrictLessthan && f < fval

        } catch (nfe: NumberFormatException) {
            return false
        }

    }

    override fun toString(): String {
        return name + ops[type] + value
    }

    companion object {

        var ops: HashMap<RestrictType, String> = HashMap()

        var opNames: HashMap<RestrictType, String> = HashMap()


        val EQUALS = "equals"
        val NOT_EQUALS = "not equals"
        val GREATER_THAN = "greater than"
        val LESS_THAN = "less than"

        /**
         * Returns a new list on each call, so callers can change it without touching opNames.
         */
        val operators: List<String>
            get() = ArrayList(opNames.values)


        init {
            ops.put(RestrictType.RestrictEquals, "=")
            ops.put(RestrictType.RestrictNotEquals, "!=")
            ops.put(RestrictType.RestrictLessthan, "<")
            ops.put(RestrictType.RestrictGreaterThan, ">")

            opNames.put(RestrictType.RestrictEquals, EQUALS)
            opNames.put(RestrictType.RestrictNotEquals, NOT_EQUALS)
            opNames.put(RestrictType.RestrictLessthan, LESS_THAN)
            opNames.put(RestrictType.RestrictGreaterThan, GREATER_THAN)
        }

        /**
         * Same name check as mapToType, usable without building a restriction.
         */
        @Throws(UnknownOperatorException::class)
        fun validate(value: String) {
            for ((_, value1) in opNames) {
                if (value1 == value) {
                    return
                }
            }
            throw UnknownOperatorException(value, opNames.values)
        }
    }

}
