/*
 * Callback told when a survey dialog opens and when it closes.
 */
package app.ui

interface SurveyCallback
{
    fun onSurveyOpened()
    fun onSurveyClosed()
}
