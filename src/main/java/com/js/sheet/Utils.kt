/*
 * Holds app-wide state and helpers in one singleton object: nullable model fields that any caller
 * can read or replace, string constants, a keyboard setting that starts equal to KeyBoard_Default,
 * a toast helper and a random alphanumeric generator. These are plain vars in an object, so every
 * screen shares one copy.
 */
package com.js.sheet

import android.content.Context
import android.widget.Toast
import com.js.sheet.Model.CompanyApiModel
import com.js.sheet.Model.CompanySpecialModel
import com.js.sheet.Model.OrderModel
import com.js.sheet.Model.PlanModel
import com.js.sheet.Model.UserModel
import java.util.Random

object Utils {

    var userModel: UserModel? = null
    var companyApiModel: CompanyApiModel? = null
    var planModel: PlanModel? = null
    var companySpecialModel: CompanySpecialModel? = null
    var orderModel: OrderModel? = null


    const val Account = "Account"
    const val Sheet = "Sheet"
    const val Games = "Games"
    const val Games_Draw = "Games_Draw"
    const val Clients = "Clients"
    const val Declare = "Declare"

    var KeyBoard_ = "KeyBoard_Default"
    const val KeyBoard_Default = "KeyBoard_Default"

    const val QR_PREF = "QR_PREF"
    const val QR_PREF_KEY = "QR_PREF_KEY"
    const val QR_ON = "QR_ON"
    const val QR_OFF = "QR_OFF"


    /**
     * Does nothing when context is null or msg is null or empty, so callers need not check first.
     */
    fun setToast(context: Context?, msg: String?) {
        if (context != null && !msg.isNullOrEmpty()) {
            Toast.makeText(context, msg, Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Draws random code points from 48 to 122 inclusive and keeps only digits and letters, so the
     * result has exactly targetStringLength characters; 0 gives an empty string and a negative
     * length makes limit throw.
     */
    fun randomAlphanumericString(targetStringLength: Int): String {
        val leftLimit = 48 // numeral '0'
        val rightLimit = 122 // letter 'z'
        val random = Random()

        return random.ints(leftLimit, rightLimit + 1)
            .filter {
                // Rejects the punctuation in 58–64 and 91–96, so 60 is skipped and 65 ('A') is
                // kept.
                it <= 57 || it >= 65 && it <= 90 || it >= 97
            }
            .limit(targetStringLength.toLong())
            .collect(
                { StringBuilder() },
                { obj: StringBuilder, i: Int -> obj.appendCodePoint(i) }
            ) { obj: StringBuilder, s: StringBuilder -> obj.append(s) }
            .toString()
    }


}
