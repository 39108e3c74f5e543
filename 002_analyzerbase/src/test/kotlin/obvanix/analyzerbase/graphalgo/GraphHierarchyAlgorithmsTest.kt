/*
 * Covers GraphHierarchyAlgorithms on a small /shop tree built from path lines plus
 * "@path:attribute:value" lines that set types and author lists. It tests level lookup, word and
 * author counting over names, building word, author and directory elements with their links,
 * removal by partial name or by pattern, and NameSplitter's word extraction.
 */
package obvanix.analyzerbase.graphalgo

import java.util.regex.Pattern
import obvanix.analyzerbase.data.DepsDataSourceToElementGraphModel
import obvanix.analyzerbase.data.Element
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class GraphHierarchyAlgorithmsTest {
    private fun model() = DepsDataSourceToElementGraphModel("m", """
        /shop/orders/Cart.java
        /shop/order/Payment.java
        /shop/legacy/OldCart.java
        @/shop:type:dir
        @/shop/orders:type:dir
        @/shop/order:type:dir
        @/shop/legacy:type:dir
        @/shop/orders/Cart.java:type:file
        @/shop/order/Payment.java:type:file
        @/shop/legacy/OldCart.java:type:file
        @/shop/orders/Cart.java:author_list_365:ann;bob
        @/shop/order/Payment.java:author_list_365:ann
    """.trimIndent(), null).elementGraphModel!!

    @Test
    fun words_levels_and_removal() {
        val m = model()
        val shop = m.fetchElement("/shop")
        // The shop tree holds three levels counting /shop; a limit of 3 yields 2, while a large
        // limit yields 3.
        assertEquals(2, GraphHierarchyAlgorithms.getLevelWith(shop, 3))
        assertEquals(3, GraphHierarchyAlgorithms.getLevelWith(shop, 100))

        val components = HashSet<String>()
        val (words, authors) = GraphHierarchyAlgorithms.calculateWordOccurrences(setOf(shop), m, NameSplitter(), components)
        // "orders" folds into "order"
        assertEquals(mapOf("shop" to 1, "order" to 2, "cart" to 2, "payment" to 1, "legacy" to 1, "old" to 1), words)
        assertEquals(mapOf("ann" to 2, "bob" to 1), authors)
        // Components collect directory names as they are, so orders stays apart from order here.
        assertEquals(setOf("shop", "orders", "order", "legacy"), components)

        val root = Element(null, "words")
        val wordF = WordElementFactory(root)
        val authorF = WordElementFactory(root)
        val dirF = WordElementFactory(root)
        val links = OccurrenceElementAssociationFactory()
        GraphHierarchyAlgorithms.createWorkingAreaElements(setOf(shop), m, NameSplitter(), wordF, authorF, dirF, links)
        // cart is counted once for Cart.java and once for OldCart.java.
        assertEquals(2, wordF.getElements()["cart"]!!.occurrence())
        // words of file names and the dirs holding the files are linked to the files' authors
        assertEquals(listOf("cart>ann", "cart>bob", "order>ann", "orders>ann", "orders>bob", "payment>ann"),
            authorF.getElements().values.flatMap { a -> a.outgoing!!.map { it.to!!.name + ">" + a.name } }.sorted())

        GraphHierarchyAlgorithms.removeElemsByPartialNameAndType(m, listOf("Old"), "file")
        // The partial name Old takes OldCart.java, while the pattern order takes /shop/order and
        // leaves /shop/orders.
        GraphHierarchyAlgorithms.removeElemsByPatternAndType(m, listOf(Pattern.compile("order")), "")
        assertEquals(listOf("/shop/legacy", "/shop/orders"), m.fetchChildren("/shop").sorted())
        assertEquals(0, m.fetchChildren("/shop/legacy").size)

        assertEquals(setOf("user"), NameSplitter().extractNames("getUserName_v2"))
        // extractNames keeps orders whole; the folding into order only shows in the word counts
        // above.
        assertEquals(setOf("orders"), NameSplitter().extractNames("orders"))
    }

    @Test
    fun black_listed_words_ending_in_s_are_filtered() {
        assertEquals(listOf(setOf<String>(), setOf(), setOf("user"), setOf()),
            listOf("getClass", "Files", "UserFiles", "thisValue").map { NameSplitter().extractNames(it) })
        val m = DepsDataSourceToElementGraphModel("m", "/tool/UserFiles.java", null).elementGraphModel!!
        val words = GraphHierarchyAlgorithms.calculateWordOccurrences(setOf(m.fetchElement("/tool")), m, NameSplitter(), HashSet()).first
        // The .java extension adds no word, and Files is dropped here as well.
        assertEquals(mapOf("tool" to 1, "user" to 1), words)
    }
}
