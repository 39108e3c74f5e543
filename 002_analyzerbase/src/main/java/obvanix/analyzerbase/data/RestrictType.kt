/*
 * Five restriction kinds; their declaration order fixes each constant's ordinal value.
 */
package obvanix.analyzerbase.data

enum class RestrictType {
    RestrictEquals, RestrictNotEquals, RestrictGreaterThan, RestrictLessthan, RestrictExists
}
