/*
 * Groups user, survey and version strings with Question entries, all defaulting empty.
 */
package app.dto

import java.io.Serializable

class SurveySubmission(
    var user: String = "",
    var survey: String = "",
    var version: String = "",
    var questions: List<Question> = listOf()
) : Serializable
