/*
 * Pairs a mutable enabled flag with a mutable list of untyped objects.
 */
package adapter

class FlaggedList(var enabled: Boolean, var objects: ArrayList<Any>)
