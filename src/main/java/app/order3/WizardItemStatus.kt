/*
 * The three states one wizard step can be in.
 */
package app.order3

enum class WizardItemStatus { ACTIVE, INACTIVE, DONE }
