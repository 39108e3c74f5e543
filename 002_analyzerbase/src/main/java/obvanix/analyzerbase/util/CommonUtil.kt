/*
 * Static helpers over strings: a linear membership test on an array, a copy of an array into a
 * mutable list, and a check that a set holds only numbers.
 */
package obvanix.analyzerbase.util

import java.util.Collections

class CommonUtil {
    companion object {
        @JvmStatic
        fun contains(sArray: Array<String>, member: String): Boolean {
            for (s in sArray) {
                if (s == member) {
                    return true
                }
            }
            return false
        }

        @JvmStatic
        fun toArrayList(aList: Array<String>): MutableList<String> {
            val v = mutableListOf<String>()
            Collections.addAll(v, *aList)
            return v
        }

        /**
         * An empty set yields false; otherwise every member must parse as a Float, so {"1", "2.5"}
         * gives true and {"1", "a"} gives false.
         */
        @JvmStatic
        fun isNumberSet(attributeValueSetOf: Set<String>): Boolean {
            if (attributeValueSetOf.isEmpty())
                return false
            for (s in attributeValueSetOf) {
                try {
                    s.toFloat()
                } catch (nfe: NumberFormatException) {
                    return false
                }
            }

            return true
        }

    }
}
