/*
 * An abstract generic base with no members, whose subclasses fix the type parameter T.
 */
package unnamed

abstract class Holder<T>
