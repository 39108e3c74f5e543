/*
 * Checks element search by attribute value and by partial name, and the matches each search
 * records in a SearchResult along with their HTML rendering. Other cases run searches on a sub
 * model, where passing a total model's root makes each element's attributes come from the element
 * at the same path there. The file also checks collectIncomingOf and which attribute names
 * collectUsedAttributesOf finds in a model and in a sub model.
 */
package obvanix.analyzerbase.data

import obvanix.analyzerbase.filtering.ElementFinder
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class ModelSearchTest {
    private fun model() = DepsDataSourceToElementGraphModel("m", """
        /app/Core.java:/app/Util.java:calls
        /lib/Io.java:/app/Util.java:uses
        @/app/Core.java:owner:alice
        @/app/Util.java:owner:bob
    """.trimIndent(), null).elementGraphModel!!

    private fun paths(es: Collection<Element>) = es.map { it.buildPath() }.sorted()

    @Test
    fun search_by_attribute_name_and_highlight() {
        val m = model()
        val found = HashSet<Element>()
        val sr = m.fetchSearchResult()
        // A substring comparator, so li matches the owner value of Core.java only.
        val contains = object : AttrValueComparator {
            override fun attrValueMatches(value1: String, compareTo: String) = value1.contains(compareTo)
        }
        // With null as the last argument, the search reads this model's own elements and records
        // each hit in sr.
        m.rootNode.fetchElementsByAttribute("owner", "li", contains, found, sr, null)
        assertEquals(listOf("/app/Core.java"), paths(found))
        assertEquals("/app/Core.java", sr.getMatches().single().getElementPath())
        assertEquals(MatchType.ElementAttributeMatch, sr.getMatches().single().matchType)
        // The HTML bolds the attribute name and wraps only the matched part in a font tag.
        assertTrue(sr.getMatches().single().constructDeclarativeHTML(false).contains("<b>owner</b>: a<font size=\"18\">li</font>ce"))

        val byFinder = HashSet<Element>()
        // ElementFinder takes a lambda where the model method takes an AttrValueComparator.
        ElementFinder.getElementsByAttribute(m.rootNode, "owner", "bob", { it == "bob" }, byFinder, SearchResult(), null)
        assertEquals(listOf("/app/Util.java"), paths(byFinder))
        // The name match ignores case, so UTIL finds Util.java.
        assertEquals(listOf("/app/Util.java"), paths(m.findWithPartialNameMatch("UTIL")))

        m.initializeAsHighlightNodes()
        // Here all three leaves become highlight elements.
        assertEquals(listOf("/app/Core.java", "/app/Util.java", "/lib/Io.java"), paths(m.highlightElements))
        // A sub model returns the same SearchResult object as its parent model.
        assertSame(sr, ElementGraphModel("sub", m).fetchSearchResult())
    }

    @Test
    fun collectIncomingOf_holds_incoming_dependencies_of_the_target() {
        val m = model()
        // With Util.java as the target, both of its incoming dependencies are collected.
        val incoming = m.collectIncomingOf("/app/Util.java", true, AttributeRestriction("owner"), m)
        assertEquals(2, incoming.fetchAssociationCount())
        assertTrue(incoming.containsDependencyFromTo("/lib/Io.java", "/app/Util.java"))
        // With no target and owner=bob, two dependencies are collected as well.
        val byAttr = m.collectIncomingOf(null, false, AttributeRestriction("owner=bob"), m)
        assertEquals(2, byAttr.fetchAssociationCount())
    }

    @Test
    fun match_html_marks_every_keyword_and_keeps_the_tail() {
        val e = model().fetchElement("/app")
        val plain = MatchObject("/app", "ab", "name", "abab-x", MatchType.ElementAttributeMatch, e)
        // Every occurrence of the keyword is wrapped separately, and the text left after the last
        // match, -x, follows.
        assertTrue(plain.constructDeclarativeHTML(false).contains(
            "<font size=\"18\">ab</font><font size=\"18\">ab</font>-x</html>"))
        val regex = MatchObject("/app", "a.", "name", "abxy", MatchType.ElementAttributeMatch, e)
        // With the regex flag, a. matches ab and the font size is 22 instead of 18.
        assertTrue(regex.constructDeclarativeHTML(true).contains("<font size=\"22\">ab</font>xy</html>"))
    }

    @Test
    fun sub_model_search_reads_each_elements_total_model_counterpart() {
        val m = model()
        m.fetchElement("/app").addAttribute("owner", "team")
        // The sub model's elements have no attributes; passing m.rootNode makes the owner of each
        // one come from m, including the value set on /app.
        val sub = DepsDataSourceToElementGraphModel("s", "/app/Core.java\n/app/Util.java\n/lib/Io.java", null).elementGraphModel!!
        val equal = object : AttrValueComparator {
            override fun attrValueMatches(value1: String, compareTo: String) = value1 == compareTo
        }
        for ((owner, want) in listOf("alice" to "/app/Core.java", "team" to "/app")) {
            val found = HashSet<Element>()
            sub.rootNode.fetchElementsByAttribute("owner", listOf(owner), equal, found, SearchResult(), m.rootNode)
            assertEquals(listOf(want), paths(found))
        }
        val sr = SearchResult()
        sub.rootNode.fetchElementsByAttribute("owner", "alice", equal, HashSet(), sr, m.rootNode)
        // A match found this way records the element path in quotes as queryStr.
        assertEquals("\"/app/Core.java\"", sr.getMatches().single().queryStr)
    }

    @Test
    fun used_attributes_of_a_sub_model_are_read_from_its_own_elements() {
        val m = model()
        m.fetchElement("/lib").addAttribute("loc", "7")
        val used = HashSet<String>()
        // Names that no element holds, such as none, are left out.
        m.collectUsedAttributesOf(listOf("owner", "loc", "none"), used)
        assertEquals(setOf("owner", "loc"), used)
        val sub = ElementGraphModel("sub", m)
        sub.createOrGetElementFromPath("/lib/Io.java")
        val subUsed = HashSet<String>()
        sub.collectUsedAttributesOf(listOf("owner", "loc", "none"), subUsed)
        // Only loc is found, the one of the two attributes set on an element at a path the sub
        // model contains.
        assertEquals(setOf("loc"), subUsed)
    }
}
