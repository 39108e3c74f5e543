/*
 * The three kinds of search hit that MatchObject switches on.
 */
package obvanix.analyzerbase.data

enum class MatchType {
    ElementIdMatch,
    ElementAttributeMatch,
    ElementContainsAttributeMatch
}
