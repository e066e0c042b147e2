/*
 * Represents a trade whose body properties discard writes and read back values derived from the
 * constructor fields. Only constructor parameters take part in equals, hashCode and copy.
 */
package app.dto

import app.data.instrument.InstrumentRepository
import app.order3.SortableItem

data class TradeDto(
    var price: Long? = 0,
    var quantity: Long? = 0,
    val creationDate: String = "",
    val tradeSideId: Int = 0,
    val securityName: String = ""
) : SortableItem(){
    var tradeDate : String = ""
        set(_) = Unit
        get() = if (field == "") creationDate else field
        
    /**
     * Writes are discarded, so this reads quantity, or 0 when quantity is null.
     */
    var tradedQuantity: Long = -1
        set(_) = Unit
        get() = if (field == -1L) {
            quantity ?: 0
        } else field
    var instrumentName: String = ""
        set(_) = Unit
        get() = if (field.isEmpty()) securityName else field
    // Falls back to looking the instrument up by its security name
    var instrumentId: Int = 0
        set(_) = Unit
        get() = if (field == 0) {
            // The lookup by securityName runs on every read and gives 0 when no instrument
            // matches.
            InstrumentRepository.findByName(securityName)?.instrumentId ?: 0
        } else field
    var orderSide: Int = 0
        set(_) = Unit
        get() = if (field == 0) tradeSideId else field

    val isBuy get() = orderSide == 1 || tradeSideId == 1
    
}
