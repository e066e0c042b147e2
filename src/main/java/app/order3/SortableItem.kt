/*
 * Base type for items that can be sorted by a named field. Subclasses return each field's value
 * from getValue, and sort reorders a list in place by that key. Strings compare through
 * NumberFormatter.comparePersian, and other values use their own compareTo. For descending order
 * the two arguments are swapped.
 */
package app.order3

import app.media.NumberFormatter
import java.io.Serializable
import java.util.ArrayList
import java.util.Collections

open class SortableItem : Serializable {
    open fun getValue(name: String): Any? = null

    companion object {
        const val ASCENDING = 0
        const val DESCENDING = 1

        fun sort(list: ArrayList<out SortableItem>, key: String, order: Int) {
            Collections.sort(list) { first, second ->
                compareItems(key, order, first, second)
            }
        }

        private fun compareItems(key: String, order: Int, first: SortableItem?, second: SortableItem?): Int {
            // An item whose value is null compares as smaller than one with a value, so nulls
            // lead in either order; two null values compare as equal.
            first?.getValue(key) ?: return if (second?.getValue(key) == null) 0 else -1
            second?.getValue(key) ?: return 1

            // Any failure, such as a ClassCastException when the two values differ in type or are
            // not Comparable, is caught and the pair is treated as equal.
            return try {
                val res = when (first.getValue(key)) {
                    is String ->
                        when (order) {
                            // An order value other than ASCENDING or DESCENDING makes every pair
                            // compare equal, which leaves the list in its input order because
                            // Collections.sort is stable.
                            ASCENDING -> NumberFormatter.comparePersian(first.getValue(key) as String, second.getValue(key) as String)
                            DESCENDING -> NumberFormatter.comparePersian(second.getValue(key) as String, first.getValue(key) as String)
                            else -> 0
                        }
                    else -> {
                        val f1 = first.getValue(key) as Comparable<Any?>
                        val f2 = second.getValue(key) as Comparable<Any?>
                        when (order) {
                            ASCENDING -> f1.compareTo(f2)
                            DESCENDING -> f2.compareTo(f1)
                            else -> 0
                        }
                    }
                }
                res
            } catch (e: Exception) {
                0
            }
        }
    }
}
