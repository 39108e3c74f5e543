/*
 * Roles an element can be classified into when analysing dependencies.
 */
package obvanix.analyzerbase.analytics

enum class ElemRole {
    Production, Test,
    External,
    NewExternal, RemovedExternal, ExistingExternal,
    Unknown
}
