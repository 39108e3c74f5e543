/*
 * Describes one search hit and renders it as text: the match type, the matched element, the
 * attribute name and value, and the keyword searched for. queryStr quotes the matched value, and
 * elementForFocusing and getElementPath expose the element. constructDeclarativeHTML builds an
 * HTML tooltip that highlights keyword occurrences in the attribute value and wraps long output
 * through StringUtil.
 */
package obvanix.analyzerbase.data

import java.util.Locale
import java.util.regex.Matcher
import java.util.regex.Pattern
import obvanix.analyzerbase.util.StringUtil

class MatchObject : java.io.Serializable {
    var attributeName: String = ""

    var matched: Any = Any()
        set(n) {
            field = n
        }

    private var keyword: String? = null

    var matchType: MatchType? = null
        private set

    private var matchedAttributeValue: String? = null

    var matchedElement: Element? = null
        private set

    /**
     * Only the three known match types give an element; any other, null included, is reported
     * and gives null.
     */
    val elementForFocusing: Element?
        get() {
            when (matchType) {
                MatchType.ElementAttributeMatch, MatchType.ElementIdMatch, MatchType.ElementContainsAttributeMatch -> return matchedElement
                else -> {
                    System.err.println("Error: unknown match type: " + matchType)
                    return null
                }
            }
        }

    val queryStr: String
        get() {
            when (matchType) {
                // For matched "foo" this gives foo inside double quotes. Only a null type reaches
                // the error branch, since the enum has three values.
                MatchType.ElementAttributeMatch, MatchType.ElementIdMatch, MatchType.ElementContainsAttributeMatch -> return '"'.toString() + matched + '"'
                else -> {
                    System.err.println("Error: unknown match type: " + matchType)
                    return ""
                }
            }
        }

    fun getElementPath(): String {
        // Throws if no element was set.
        return matchedElement!!.buildPath()
    }

    /**
     * This constructor leaves matched as a bare Any, attributeName empty and the attribute value
     * null, so constructDeclarativeHTML adds no value part for objects built here.
     */
    constructor(k: String, mt: MatchType, element: Element) {
        matchType = mt
        keyword = k
        matchedElement = element
    }

    constructor(
        n: Any, keyword: String?,
        attributeName: String,
        matchedAttributeValue: String?,
        matchType: MatchType?,
        element: Element?
    ) {
        matched = n
        this.attributeName = attributeName
        this.keyword = keyword
        this.matchType = matchType
        this.matchedAttributeValue = matchedAttributeValue
        matchedElement = element
    }

    fun constructDeclarativeHTML(useRegexp: Boolean): String {
        var valueSlot: String = ""
        // Highlight the keyword occurrences within the matched attribute value
        if ((matchedAttributeValue != null) && (keyword!!.length > 0)) {
            valueSlot += ": "
            val attrValue: String = matchedAttributeValue!!
            if (useRegexp) {
                // In this branch the keyword is a case-insensitive regular expression. Regex
                // matches are marked with font size 22, and plain-text matches with size 18.
                val p: Pattern = Pattern.compile(keyword!!, Pattern.CASE_INSENSITIVE)
                val m: Matcher = p.matcher(attrValue)
                var endpos: Int = 0
                while (m.find()) {
                    if (endpos != m.start()) {
                        valueSlot += attrValue.substring(endpos, m.start())
                    }
                    val keywordGlyph: String = "<font size=\"22\">" + m.group() + "</font>"
                    valueSlot += keywordGlyph
                    endpos = m.end()
                }
                // valueSlot always holds at least ": " here, so the test only checks whether any
                // text follows the last match.
                if ((valueSlot.length > 0) && (attrValue.length >= endpos + 1)) {
                    valueSlot += attrValue.substring(endpos)
                }
            } else {
                val mLower: String = attrValue.lowercase(Locale.getDefault())
                val keywordLower: String = keyword!!.lowercase(Locale.getDefault())
                // Case is folded only for searching, and the output copies the original
                // characters. For value "FooBarfoo" and keyword "foo", hits at 0 and 6 give ":
                // <font size="18">Foo</font>Bar<font size="18">foo</font>", with no tail because
                // endpos ends at 9.
                var startpos: Int = mLower.indexOf(keywordLower)
                var endpos: Int = 0
                while (startpos != -1) {
                    if (startpos != endpos) {
                        valueSlot += attrValue.substring(endpos, startpos)
                    }
                    endpos = startpos + keyword!!.length
                    val keywordGlyph: String = "<font size=\"18\">" + attrValue.substring(startpos, endpos) + "</font>"
                    valueSlot += keywordGlyph
                    startpos = mLower.indexOf(keywordLower, endpos)
                }
                if ((valueSlot.length > 0) && (attrValue.length >= endpos + 1)) {
                    valueSlot += attrValue.substring(endpos)
                }
            }
        }
        when (matchType) {
            MatchType.ElementAttributeMatch -> return wrap(
                "<html>" +
                        "<b>MatchType:</b> Element data matched for " +
                        " attribute: <b>" + this.attributeName + "</b>" + valueSlot +
                        "</html>"
            )

            // This type ignores the attribute value, so valueSlot is not used here.
            MatchType.ElementContainsAttributeMatch -> return wrap(
                "<html>" +
                        "<b>MatchType:</b> Element contains the attribute: <b>" + this.attributeName + "</b>" +
                        "</html>"
            )

            MatchType.ElementIdMatch -> return wrap("<html><b>MatchType:</b> Element name matched.</html>")
            // A null type gives an empty string.
            null -> {}
        }
        return ""
    }

    private fun wrap(tooltip: String): String {
        // The 125-character limit also counts the HTML tags. Shorter text is returned unchanged.
        if (tooltip.length > 125) {
            var text: String = StringUtil.wrapText(tooltip, "<br>", 125)
            text = text.replace("\n", "<br>")
            return text
        }
        return tooltip
    }

    /**
     * Copies the field values into a new object, but matched and matchedElement refer to the same
     * objects as in the original.
     */
    fun clone(): Any {
        return MatchObject(matched, keyword, attributeName, matchedAttributeValue, matchType, matchedElement)
    }
}
