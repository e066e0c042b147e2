/*
 * Holds a bank title and an assigned flag, and compares instances by both; outside code can read
 * bankTitle but cannot assign it.
 */
package app.dto

class AssignedBank {
    lateinit var bankTitle:String
        private set
    private var isAssigned:Boolean = false

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is AssignedBank) return false

        if (bankTitle != other.bankTitle) return false
        if (isAssigned != other.isAssigned) return false

        return true
    }

    override fun hashCode(): Int {
        // Reading the lateinit bankTitle before it is set throws
        // UninitializedPropertyAccessException, and equals and toString read it too.
        var result = bankTitle.hashCode()
        result = 31 * result + if (isAssigned) 1 else 0
        return result
    }

    override fun toString(): String {
        return "AssignedBank(bankTitle=$bankTitle, isAssigned=$isAssigned)"
    }


}
