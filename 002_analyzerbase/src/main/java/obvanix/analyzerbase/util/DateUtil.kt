/*
 * Parses commit time strings in the pattern yyyy-MM-dd_HH-mm-ssX and turns them into a short
 * UK-style date or into epoch milliseconds.
 */
package obvanix.analyzerbase.util

import java.text.DateFormat
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Locale

class DateUtil {
    /**
     * If parsing fails, the stack trace is printed and an empty string is returned.
     */
    fun getCommitTimeStr(input: String): String {
        try {
            val dt = df.parse(input)
            val newDateFormat = DateFormat
                    .getDateInstance(DateFormat.SHORT, Locale.UK)
            return newDateFormat.format(dt)
        } catch (e: ParseException) {
            e.printStackTrace()
            return ""
        }

    }

    /**
     * Returns 0L on failure instead of throwing.
     */
    fun getCommitEpoch(input: String): Long {
        try {
            return df.parse(input).time
        } catch (e: ParseException) {
            e.printStackTrace()
            return 0L
        } catch (e: NumberFormatException) {
            e.printStackTrace()
            return 0L
        }

    }

    private val df: SimpleDateFormat = SimpleDateFormat("yyyy-MM-dd_HH-mm-ssX")
}
