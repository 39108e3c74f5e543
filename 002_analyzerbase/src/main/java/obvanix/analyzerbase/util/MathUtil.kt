/*
 * Static numeric helpers over collections and strings: sum and average, float and double minimum
 * and maximum, delimiter counting, number formatting through StringUtil's shared formats, and an
 * integer test. count scans character by character for a one-character delimiter and hands longer
 * delimiters to countString.
 */
package obvanix.analyzerbase.util

object MathUtil
{

    fun calculateAvg(vals: Collection<Double>): Double
    {
        val s = calculateSum(vals)
        // An empty collection averages to 0.0 instead of dividing by zero.
        return if (vals.size != 0) s / (vals.size) else (0.0)
    }

    fun calculateSum(vals: Collection<Double>): Double
    {
        var total = 0.0
        for (f:Double in vals)
        {
            total += f
        }
        return total
    }

	fun count(s: String, delim: String): Int
    {
        //0. fast check
        if (!s.contains(delim))
        {
            return 0
        }
        // Single character delimiter: count its occurrences directly
        if (delim.length == 1)
        {
            var counter = 0
            val c = delim[0]
            for (i in 0 until s.length)
            {
                if (s[i] == c)
                {
                    counter++
                }
            }
            return counter
        }
        return countString(s, delim)
    }

    fun countString(s: String, delim: String): Int
    {
        if (!s.contains(delim))
        {
            return 0
        }
        // Kotlin's split keeps trailing empty parts, and dropLastWhile removes them only when s
        // ends with delim, so every branch returns the number of non-overlapping matches: "-a-b"
        // gives ["", "a", "b"], which is 2, and "aaa" with "aa" gives ["", "a"], which is 1.
        if (s.startsWith(delim) && s.endsWith(delim))
        {
            // Trailing empty parts are kept, so "--" with "--" gives ["", ""], one occurrence.
            val parts = s.split(delim).toTypedArray()
            return parts.size - 1
        }
        else if (s.startsWith(delim))
        {
            val parts = s.split(delim).dropLastWhile { it.isEmpty() }.toTypedArray()
            return parts.size - 1
        }
        else if (s.endsWith(delim))
        {
            val parts = s.split(delim).toTypedArray()
            return parts.size - 1
        }
        else
        {
            val parts = s.split(delim).dropLastWhile { it.isEmpty() }.toTypedArray()
            return parts.size - 1
        }
    }

    fun calculateMinF(vals: List<Float>): Float
    {
            // An empty list returns positive infinity, and NaN is never picked because every
            // comparison with NaN is false.
            var min = Float.POSITIVE_INFINITY

            for (f:Float in vals)
            {
                if (f < min)
                    min = f
            }
            return min
    }

    fun calculateMaxF(vals: List<Float>): Float
    {
            // An empty list returns negative infinity, and NaN is never picked.
            var max = Float.NEGATIVE_INFINITY
            for (f:Float in vals)
            {
                if (f > max)
                    max = f
            }
            return max
    }

    fun calculateMinD(vals: List<Double>): Double
    {
        // Same rules as calculateMinF: an empty list gives positive infinity, and the max variant
        // below gives negative infinity.
        var min = Double.POSITIVE_INFINITY

        for (f:Double in vals)
        {
            if (f < min)
                min = f
        }
        return min
    }

    fun calculateMaxD(vals: List<Double>): Double
    {
        var max = Double.NEGATIVE_INFINITY
        for (f:Double in vals)
        {
            if (f > max)
                max = f
        }
        return max
    }

    fun plainNumberFormat(sum: Double?): String
    {
        return StringUtil.plainNumberFormat.format(sum)
    }

    fun plainDecimalFormat(sum: Double?): String
    {
        return StringUtil.plainDecimalFormat.format(sum)
    }

    fun isInteger(str: String): Boolean
    {
        try
        {
            // Only text within the Int range counts, so "3000000000" returns false.
            str.toInt()
            return true
        }
        catch (nfe: NumberFormatException)
        {
            return false
        }
    }
}
