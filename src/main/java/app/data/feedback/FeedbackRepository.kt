/*
 * Wraps each feedback API call, made on a new FeedbackApi, in a TimedRequestFlow and returns what
 * collect() yields.
 */
package app.data.feedback

import app.data.repository.TimedRequestFlow
import app.dto.FeedbackQuery

import api.FeedbackApi

class FeedbackRepository {
    fun addFeedback(query: FeedbackQuery) = TimedRequestFlow {
        FeedbackApi().addFeedback(query)
    }.collect()

    fun getFeedback(page: Int, pageSize: Int) = TimedRequestFlow {
        FeedbackApi().getFeedback(page, pageSize)
    }.collect()
}
