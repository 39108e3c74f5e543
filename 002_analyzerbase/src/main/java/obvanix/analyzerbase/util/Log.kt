package obvanix.analyzerbase.util

import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Date
import java.util.TimeZone

object Log {
    internal var tz = TimeZone.getTimeZone("UTC")
    internal var df: DateFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'") // Quoted "Z" to indicate UTC, no timezone offset
    internal var nowAsISO: String? = null

    init {
        // The time zone is set first, so nowAsISO is in UTC like its literal 'Z'.
        df.timeZone = tz
        nowAsISO = df.format(Date())
    }


    fun log() {
        // Stack index 2 is the caller of log(): 0 is getStackTrace and 1 is this method.
        println(df.format(Date()) + ' ' + Thread.currentThread().stackTrace[2])
    }

    fun log(msg: String) {
        println(df.format(Date()) + ' ' + Thread.currentThread().stackTrace[2]+ "  >> "+msg)
    }
}
