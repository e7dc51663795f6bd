/*
 * Serializable client record; every field has a default, so it can be built empty.
 */
package com.js.sheet.Model

import java.io.Serializable

data class ClientModel(
    var name: String = "",
    var addDate: String = "",
    var dateTime: String = "",
    var pair_rate: Int = 0,
    var pair_comissio: Int = 0,
    var in_out_rate: Float = 0.0f,
    var in_out_commision: Int = 0,
    var patti: Int = 0,
    var key: String = "",
    var declare: Int = 0,
    var amount: String = "0.0"

): Serializable {
    /**
     * Fills the three text fields; every other argument repeats the primary defaults.
     */
    constructor(name: String, addDate: String, dateTime: String) :
            this(name, addDate, dateTime, 0, 0, 0.0f, 0, 0, "", 0, "0.0")
}
