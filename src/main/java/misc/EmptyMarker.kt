/*
 * Declares an open class with no members for other classes to extend.
 */
package misc

open class EmptyMarker
