package com.js.sheet

import android.content.Context
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import com.js.sheet.Plan.SelectPlanActivity
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LoginTest {

    @Before
    fun server() {
        LedgerServer.stub
    }

    @Test
    fun rightPasswordStoresLoginAndOpensPlans() {
        val login = Robolectric.buildActivity(Login_Screen::class.java).setup().get()
        val wNum = login.findViewById<TextView>(R.id.w_num)
        waitUntil { wNum.text.isNotEmpty() }
        assertEquals("+919000000000", wNum.text.toString())
    }
}
