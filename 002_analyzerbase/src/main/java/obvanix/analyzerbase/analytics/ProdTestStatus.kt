/*
 * Direction of a dependency between production and test code.
 */
package obvanix.analyzerbase.analytics

enum class ProdTestStatus {
    ProdToProd,
    TestToTest,
    TestToProd, ProdToTest,
    Unclear
}
