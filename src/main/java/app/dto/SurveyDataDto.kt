package app.dto

/** The poll/list reply: the polls to merge into the stored ones and those to drop. */
data class SurveyDataDto(
    val list: List<Poll> = emptyList(),
    val deletedSurveys: List<DeletedPoll> = emptyList()
)

/** A poll withdrawn by the server, by id and version. */
data class DeletedPoll(val id: String = "", val version: String = "")
