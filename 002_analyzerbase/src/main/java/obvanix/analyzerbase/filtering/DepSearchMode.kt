/*
 * Five named modes with no behaviour of their own here.
 */
package obvanix.analyzerbase.filtering

enum class DepSearchMode {
  None,
  Internal,
  Used,
  Users,
  UsersAndUsed
}
