/*
 * Holds a poll's metadata, messages and questions; every field has a default, so Poll() is valid.
 */
package app.dto

data class Poll(
    var qId: String = "",
    var version: String = "",
    var passedDays: Int = 0,
    var executionNumber: Int = 0,
    var welcomeMessage: String = "",
    var endMessage: String = "",
    var questions: List<PollQuestion> = emptyList()
) : java.io.Serializable {

    /**
     * Only builds a question; questions is left unchanged.
     */
    fun createQuestion(id: String, content: String): PollQuestion {
        val question = PollQuestion()
        question.id =  id
        question.content =  content
        return question
    }


    /**
     * Copies questions and frames them with message-only items, so three questions give five,
     * welcome first and end last.
     */
    fun toQuestionList(): MutableList<PollQuestion>? {
        val start = PollQuestion()
        val end = PollQuestion()
        start.content = welcomeMessage
        end.content = endMessage
       val list = questions.toMutableList()
        list.add(0,start)
        list.add(end)
        return list
    }
}
