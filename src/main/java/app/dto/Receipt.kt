package app.dto

/**
 * A class which contains part of information of receipt.
 *
 * @property amount Amount of the receipt.
 * @property date Entry date of the receipt.
 * @property number Number of the receipt.
 * @property receiptDate Insert date of the receipt.
 * @property bankAccountTitle Title of the bank account.
 * @property declerationNumber Number of decleration of the seal in bank.
 * @property receiptRequestTypeTitle Receipt request type title.
 * @property sourceAccountNumber Source account number of transition of the receipt.
 * @property reasonId Id of the reason for sending the receipt to the bank.
 */
class Receipt(
    val id: String = "",
    val amount: Long = 0,
    val date: String = "",
    val number: String = "",
    val receiptDate: String = "",
    val bankAccountTitle: String = "",
    val declerationNumber: String = "",
    val receiptRequestTypeTitle: String = "",
    val sourceAccountNumber: String = "--",
    private val reasonId: Int = 0
) : OrderDetail() {
    /**
     * Compares all ten fields including the private reasonId, so receipts differing only in
     * rejection reason are not equal.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is Receipt) return false

        if (id != other.id) return false
        if (amount != other.amount) return false
        if (date != other.date) return false
        if (number != other.number) return false
        if (receiptDate != other.receiptDate) return false
        if (bankAccountTitle != other.bankAccountTitle) return false
        if (declerationNumber != other.declerationNumber) return false
        if (receiptRequestTypeTitle != other.receiptRequestTypeTitle) return false
        if (sourceAccountNumber != other.sourceAccountNumber) return false
        if (reasonId != other.reasonId) return false

        return true
    }

    override fun hashCode(): Int {
        // Mixes every field equals compares; reasonId is an Int so it is added directly without
        // hashCode.
        var result = id.hashCode()
        result = 31 * result + amount.hashCode()
        result = 31 * result + date.hashCode()
        result = 31 * result + number.hashCode()
        result = 31 * result + receiptDate.hashCode()
        result = 31 * result + bankAccountTitle.hashCode()
        result = 31 * result + declerationNumber.hashCode()
        result = 31 * result + receiptRequestTypeTitle.hashCode()
        result = 31 * result + sourceAccountNumber.hashCode()
        // Order of terms matters only for spread, not correctness, but must keep the same field
        // set as equals.
        result = 31 * result + reasonId
        return result
    }

    /**
     * Reason for sending the receipt to the bank.
     */
    fun getReasonTitle() = when (reasonId) {
        // Codes 1 to 12 map to fixed Persian reason texts; the default 0 and any unknown code give
        // "--".
        1 -> "اطلاعات رسید نامعتبر است"
        2 -> "رسید یافت نشد"
        3 -> "فاقد امضای صاحب حساب"
        4 -> "عدم مشاهده مشخصات واریز کننده در بانک"
        5 -> "عدم مطابقت رسید با واریزی ثبت شده"
        6 -> "رقم اعلام شده اشتباه است"
        7 -> "بانک ثبت شده درست نمی باشد"
        8 -> "حساب مبدا فیش واریزی مشخص نمی باشد"
        9 -> "عدم وضوح فیش بارگذاری شده"
        10 -> "عدم مطابقت واریز کننده در بانک با شخص ثبت شده در کارگزاری"
        11 -> "شماره سریال یا کد پیگیری  ثبت شده صحیح نمی باشد"
        12 -> "سایر"
        else -> "--"
    }

    override fun toString(): String {
        // Label reads ReceiptDto, not the class name.
        return "ReceiptDto(id=$id, amount=$amount, date=$date, number=$number, receiptDate=$receiptDate, bankAccountTitle=$bankAccountTitle, declerationNumber=$declerationNumber, receiptRequestTypeTitle=$receiptRequestTypeTitle, sourceAccountNumber=$sourceAccountNumber, reasonId=$reasonId)"
    }
}
