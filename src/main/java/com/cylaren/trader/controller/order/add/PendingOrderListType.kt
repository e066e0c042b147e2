/*
 * Gson type token that keeps the ArrayList of OrderRequest element type at runtime.
 */
package com.cylaren.trader.controller.order.add

import com.google.gson.reflect.TypeToken
import java.util.ArrayList
import app.order3.OrderRequest

class PendingOrderListType : TypeToken<ArrayList<OrderRequest>>()
