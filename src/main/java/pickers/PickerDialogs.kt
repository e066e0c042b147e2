package pickers

import android.content.Context
import androidx.appcompat.app.AlertDialog

/** Pickers over a string-array resource. */
object PickerDialogs {
    /**
     * Lets the user tick any of the array's items, starting from [selected] (indices); on OK the
     * ticked indices, in array order, go to [onSelect]. Nothing is passed when none is ticked.
     */
    fun showMultiSelect(context: Context, arrayRes: Int, selected: List<Int>, onSelect: (List<Int>) -> Unit) {
        val items = context.resources.getStringArray(arrayRes)
        // Indices in selected that fall outside the array are ignored, and a repeated index counts
        // once.
        val checked = BooleanArray(items.size) { it in selected }
        AlertDialog.Builder(context)
            .setMultiChoiceItems(items, checked) { _, which, isChecked -> checked[which] = isChecked }
            .setPositiveButton(android.R.string.ok) { _, _ ->
                val result = checked.indices.filter { checked[it] }
                // With nothing ticked, OK closes the dialog just as cancel does, and onSelect is
                // not called.
                if (result.isNotEmpty()) onSelect(result)
            }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }
}
