/*
 * Serializable data class carrying an order's amount, user id and client transaction id.
 */
package com.js.sheet.Model

import java.io.Serializable

data class OrderData(
    var amount : Int = 0,
    var user_id : String = "",
    var client_txn_id : String = ""
) : Serializable
