/*
 * Serializable holder of a single text field, upiswitch, defaulting to empty.
 */
package com.js.sheet.Model

import java.io.Serializable

data class CompanySpecialModel(
    var upiswitch: String = "",
): Serializable
