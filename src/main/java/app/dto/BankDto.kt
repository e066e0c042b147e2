package app.dto

/** A bank of the bank picker: its name, code and official code. */
data class BankDto(
    val code: Int = 0,
    val name: String = "",
    val officialCode: String = ""
)
