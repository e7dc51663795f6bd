/*
 * Serializable data class for a client entry, whose defaults let it be created empty or from only
 * a few known fields.
 */
package com.js.sheet.Model

import java.io.Serializable

data class EntryPanelModel(
    var clientName: String = "Nil",
    var clientGame: String = "Nil",
    var addDate: String = "",
    var lastModified: String = "",
    var total: String = "0",
    var box: ArrayList<Int> = ArrayList(),
    var key: String = "",
    var key2: String = "",
    var box_No : Int = 0,
    var box_Value : Int = 0,
    var jodi_amount : String = "0",
    var andar_bahar_amount : String = "0",
    var patti_amount : String = "0"
) : Serializable {

    /**
     * Sets name, game, lastModified and the box fields, while addDate and both keys stay empty and
     * total and all amounts stay "0".
     */
    constructor(clientName: String, clientGame: String, lastModified: String, box_No: Int,box_Value: Int)
            : this(clientName, clientGame,"", lastModified,
        "0", ArrayList(),"", "",
        box_No, box_Value,
        "0", "0","0")
}
