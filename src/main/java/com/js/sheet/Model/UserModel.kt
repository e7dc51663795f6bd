/*
 * Serializable user record of name, id and phone, all defaulting to empty strings.
 */
package com.js.sheet.Model

import java.io.Serializable

data class UserModel(
    var username : String = "",
    var userid : String = "",
    var phone : String = ""
) : Serializable
