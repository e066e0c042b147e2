/*
 * Iterates a ViewGroup's children by index, reading childCount on every check. Remove deletes the
 * last returned child and steps the index back, so iteration continues at the next child.
 */
package views

import android.view.View
import android.view.ViewGroup

fun ViewGroup.children() = object : Sequence<View> {

    override fun iterator() = childIterator()
}

fun ViewGroup.childIterator() = object : MutableIterator<View> {

    var index = 0

    override fun hasNext() = index < childCount

    override fun next() = getChildAt(index++) ?: throw IndexOutOfBoundsException()

    override fun remove() = removeViewAt(--index)
}
