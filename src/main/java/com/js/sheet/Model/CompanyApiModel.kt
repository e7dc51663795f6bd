/*
 * Serializable pair of company text fields, both defaulting to empty strings.
 */
package com.js.sheet.Model

import java.io.Serializable

data class CompanyApiModel(
    var comp_whatsapp: String = "", var upi: String = ""
): Serializable
