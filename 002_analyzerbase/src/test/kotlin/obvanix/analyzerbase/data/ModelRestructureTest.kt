/*
 * Checks operations that reshape the element tree in place. They drop levels, cut the tree to a
 * depth, fold long paths into shrunk names, merge same-named children and clone a model. Each test
 * loads a fresh model from deps text, reshapes it, and checks sorted leaf paths. It also checks
 * which dependencies now join the moved or merged elements, since a dependency must follow its
 * ends up the tree.
 */
package obvanix.analyzerbase.data

import obvanix.analyzerbase.util.Counter
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNotSame
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class ModelRestructureTest {
    private fun load(text: String) = DepsDataSourceToElementGraphModel("m", text.trimIndent(), null).elementGraphModel!!

    private fun model() = load("""
        /app/Core.java:/app/Util.java:calls
        /lib/Io.java:/app/Util.java:uses
    """)

    private fun leaves(m: ElementGraphModel) = m.fetchLeafNodes().sorted()

    @Test
    fun flatten_reduce_and_detail() {
        val flat = model()
        // With no argument, every leaf moves directly under the root, and Io>Util follows its ends
        // to /Io.java>/Util.java.
        flat.flatten()
        assertEquals(listOf("/Core.java", "/Io.java", "/Util.java"), leaves(flat))
        assertTrue(flat.containsDependencyFromTo("/Io.java", "/Util.java"))

        val reduced = model()
        // Cutting to depth 1 makes /app and /lib leaves and lifts Io>Util to /lib>/app.
        reduced.flattenReduceLeafs(1)
        assertEquals(listOf("/app", "/lib"), leaves(reduced))
        assertTrue(reduced.containsDependencyFromTo("/lib", "/app"))

        val detailed = model()
        // applyDetail(1) returns the elements left at depth 1 and lifts dependencies the same way.
        assertEquals(setOf("/app", "/lib"), detailed.applyDetail(1).map { it.buildPath() }.toSet())
        assertTrue(detailed.containsDependencyFromTo("/lib", "/app"))
    }

    @Test
    fun reducing_leafs_keeps_dependencies_from_deeper_levels() {
        // After cutting to depth 2, A.java's dependencies become /sys/app>/sys/lib and
        // /sys/app>/ext/C.java, Top.java's becomes a second /sys/app>/sys/lib, and B2.java's
        // becomes /sys/lib>/sys/app.
        val m = load("""
            /sys/app/x/A.java:/sys/lib/y/B.java:calls
            /sys/app/x/A.java:/ext/C.java:uses
            /sys/app/Top.java:/sys/lib:calls
            /sys/lib/y/z/B2.java:/sys/app:uses
        """)
        m.flattenReduceLeafs(2)
        assertEquals(listOf("/ext/C.java", "/sys/app", "/sys/lib"), leaves(m))
        // The two /sys/app>/sys/lib dependencies come from different sources and both stay.
        assertEquals(listOf("/sys/app>/ext/C.java", "/sys/app>/sys/lib", "/sys/app>/sys/lib", "/sys/lib>/sys/app"),
            m.fetchDependencies().map { it.from!!.buildPath() + ">" + it.to!!.buildPath() }.sorted())
        assertEquals(listOf("/sys/lib"), m.fetchElement("/sys/app").incoming!!.map { it.from!!.buildPath() })
    }

    @Test
    fun flattening_a_level_moves_its_dependencies_up() {
        val m = load("""
            /top/app/Core.java
            /top/lib/Io.java
            /top/app:/x/Y.java:uses
            /x/Y.java:/top/lib:calls
            @/x/Y.java:type:file
        """)
        // Dropping level 2 removes /top/app and /top/lib, moves their files to /top, and moves
        // both dependencies of those removed elements to /top.
        m.flatten(mutableListOf(2))
        assertEquals(listOf("/top/Core.java", "/top/Io.java", "/x/Y.java"), leaves(m))
        assertTrue(m.containsDependencyFromTo("/top", "/x/Y.java"))
        assertTrue(m.containsDependencyFromTo("/x/Y.java", "/top"))
        // /top ends with one incoming dependency, the one moved from /top/lib.
        assertEquals(1, m.fetchElement("/top").incoming!!.size)
    }

    @Test
    fun shrink_and_resolve_paths_both_ways() {
        val text = "/a/b/c/X.java\n/a/b/c/Y.java"
        val shrunk = load(text)
        // Shrinking renames the leaves, as the sorted paths show; the two resolve calls map a path
        // between the long and the shrunk form.
        shrunk.shrinkModel()
        assertEquals(listOf("/a/b> c/X.java", "/a/b> c/Y.java"), leaves(shrunk))
        // assertSame shows the long path leads to the very element stored under the shrunk path.
        assertSame(shrunk.fetchElement("/a/b> c/X.java"), Element.resolveUnshrinkedPath("/a/b/c/X.java", shrunk))
        val plain = load(text)
        assertSame(plain.fetchElement("/a/b/c/X.java"), ModelShrinkingUtils.resolveShrinkedPaths("/a/b> c/X.java", plain))
    }

    @Test
    fun merge_pairs_compare_and_clone() {
        val m = load("/src/Foo.cpp\n/src/Foo.h\n/src/Bar.cpp\n/src/Bar.h")
        // Children with the same base name and different extensions merge into one leaf named
        // base{.cpp,.h}.
        m.mergeChildPairs(MergeInformation(), Counter(0))
        assertEquals(listOf("/src/Bar{.cpp,.h}", "/src/Foo{.cpp,.h}"), leaves(m))

        val a = model()
        // /app of two copies loaded from the same text compares true, while an element and its
        // child compare false in either order.
        assertTrue(a.fetchElement("/app").compareTo(model().fetchElement("/app")))
        assertFalse(a.fetchElement("/app/Core.java").compareTo(a.fetchElement("/app")))
        assertFalse(a.fetchElement("/app").compareTo(a.fetchElement("/app/Core.java")))

        // The propagate action and the search match give cloneModel state beyond elements to copy.
        val ds = DepsDataSourceToElementGraphModel("m", "/app/Core.java\n@/ATTRIBUTE_PROPAGATE_FOR_MODEL:loc:total", null)
        a.transferDataSource(ds)
        a.fetchSearchResult().addSearchMatch(MatchObject("/app/Core.java", "al", "owner", "alice",
            MatchType.ElementAttributeMatch, a.fetchElement("/app/Core.java")))
        val copy = a.cloneModel()
        assertEquals(leaves(a), leaves(copy))
        assertEquals(1, copy.getPropagateActions().size)
        assertEquals("/app/Core.java", copy.fetchSearchResult().getMatches().single().getElementPath())
        assertTrue(copy.containsDependencyFromTo("/lib/Io.java", "/app/Util.java"))
        // The clone has its own element objects rather than shared ones.
        assertNotSame(a.fetchElement("/app"), copy.fetchElement("/app"))
    }
}
