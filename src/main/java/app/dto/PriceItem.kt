/*
 * Chart point with y and x values and a private name, extending SortableItem, and compared by all
 * three. Its companion formats millisecond timestamps either as a short Persian date or as hour
 * and minute.
 */
package app.dto

import app.media.DateUtils
import app.order3.SortableItem
import com.cylaren.trader.controller.helper.extension.withTehranZone

class PriceItem(
     val y: Long= 0,
     val x: Long= 0,
     private val name: String= "",
): SortableItem() {
     companion object PriceItemFormatter {
          fun formatDateAlternate(millis:Long):String{
               // Converts the millis through DateUtils to a Jalali date and formats it short;
               // unlike formatDate, it does not apply withTehranZone first.
               return DateUtils.formatShortPersianDate(DateUtils.convertToJalali(DateUtils.calendarFromMillis(millis)))
          }
          fun formatDate(millis:Long):String{
               // Applies withTehranZone before formatting, so the hour and minute come from that
               // zone.
               return DateUtils.formatHourMinute(DateUtils.calendarFromMillis(millis).withTehranZone())
          }
     }

     override fun equals(other: Any?): Boolean {
          if (this === other) return true
          if (other !is PriceItem) return false

          if (y != other.y) return false
          if (x != other.x) return false
          if (name != other.name) return false

          return true
     }

     override fun hashCode(): Int {
          // Folds y, x and name in that order with the 31 multiplier, matching the fields that
          // equals compares.
          var result = y.hashCode()
          result = 31 * result + x.hashCode()
          result = 31 * result + name.hashCode()
          return result
     }

     override fun toString(): String {
          return "PriceItemDto(y=$y, x=$x, name=$name)"
     }

}
