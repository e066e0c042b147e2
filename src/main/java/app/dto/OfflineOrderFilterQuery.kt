/*
 * Filter criteria with text fields defaulting to empty and numeric ones to null; unlike its
 * neighbours it is not Serializable.
 */
package app.dto

 data class OfflineOrderFilterQuery(
   private val number: String = "",
   private val securityName: String = "",
   private val quantity: Long? = null,
   private val fundPrice: Long? = null,
   private val price: String? = null,
   private val validityTypeCode: Int? = null,
   private val side:Int? = null
)
