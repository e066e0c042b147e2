package app.dto

import java.io.Serializable

/**
 * One answer of a [SurveySubmission]: the question's id, the user's comment and rating.
 */
class Question(var question: String = "", var comment: String = "", var rate: Int = 0) : Serializable
