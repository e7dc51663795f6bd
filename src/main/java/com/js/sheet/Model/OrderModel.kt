/*
 * Serializable wrapper that nests one OrderData under data, defaulting to an empty order.
 */
package com.js.sheet.Model

import java.io.Serializable

data class OrderModel(
    var data : OrderData = OrderData()
) : Serializable
