package app.dto

/** The form fields of a fund purchase paid by a cash receipt (sent with the receipt image). */
class CashFundPayment {
    /**
     * Every field starts at 0 or empty and stays mutable until the form has filled it.
     */
    var amount: Long = 0
    var bankAccountCode: Long = 0
    var fundTypeId: String = ""
    var receiptDate: String = ""
    var receiptDesc: String = ""
    var receiptNumber: String = ""
}
