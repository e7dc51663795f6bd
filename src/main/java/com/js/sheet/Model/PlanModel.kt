/*
 * Serializable plan record in which every field is a string, with status defaulting to "1".
 */
package com.js.sheet.Model

import java.io.Serializable

data class PlanModel(
    var id : String = "",
    var name : String = "",
    var period : String = "",
    var amount : String = "",
    var status : String = "1"
) : Serializable
