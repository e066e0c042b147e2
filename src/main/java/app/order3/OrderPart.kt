package app.order3

/**
 * One part of an order sent in several parts, with the commission type that applies to it.
 */
class OrderPart(var commissionType: Int = 0)
