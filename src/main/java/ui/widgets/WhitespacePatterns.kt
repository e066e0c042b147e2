/*
 * Compiles the single-character whitespace regex TextJustifier uses to find stretchable spaces.
 */
package ui.widgets

import java.util.regex.Pattern

object WhitespacePatterns {
    val pattern = Pattern.compile("\\s")
}
