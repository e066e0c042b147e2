/*
 * Kinds of row an order list can hold: header, item or none.
 */
package app.order.item

enum class OrderRowType {
    HEADER,
    ITEM,
    NONE
}
