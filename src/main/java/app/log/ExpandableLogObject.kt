/*
 * Pairs a collapsed and an expanded text with flags for whether the entry can expand and whether
 * it currently is.
 */
package app.log

data class ExpandableLogObject(
	val collapsedText: String,
	val expandedText: String = "",
	val isExpandable: Boolean = true,
	var isExpanded: Boolean = false
)
