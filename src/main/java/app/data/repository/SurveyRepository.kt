/*
 * Wraps each survey API call in a TimedRequestFlow that builds a new SurveyApi, and returns its
 * collected result.
 */
package app.data.repository

import app.dto.SurveySubmission

class SurveyRepository {
    fun getSurveys(type: Int) = TimedRequestFlow(
        serviceFlow = { SurveyApi().getSurveys(type) }
    ).collect()

    fun sendPollResult(pollResult: SurveySubmission) = TimedRequestFlow(
        serviceFlow = { SurveyApi().sendPollResult(pollResult) }
    ).collect()
}
