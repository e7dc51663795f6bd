/*
 * Logs in through Login_Screen against the LedgerServer stub and checks where the app goes next. A
 * stored validity of yesterday leads to SelectPlanActivity, and after activate sets it 30 days
 * ahead, the next login leads to MainActivity. The tests also check the status and validity labels
 * and the device id "device-c" returned by deviceOf. Field checks and the password eye are tested
 * directly on the screen.
 */
package com.js.sheet

import android.os.SystemClock
import android.text.method.HideReturnsTransformationMethod
import android.text.method.PasswordTransformationMethod
import android.view.MotionEvent
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import com.js.sheet.Plan.SelectPlanActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import java.time.LocalDate

@RunWith(RobolectricTestRunner::class)
class LoginTest {

    /**
     * Each call builds a new screen, fills both fields and taps login. Callers wait with waitUntil
     * before checking the outcome.
     */
    private fun login(phone: String, password: String): Login_Screen {
        LedgerServer.stub
        setDeviceId("device-c")
        val screen = Robolectric.buildActivity(Login_Screen::class.java).setup().get()
        screen.findViewById<EditText>(R.id.tv_phone).setText(phone)
        screen.findViewById<EditText>(R.id.tv_password).setText(password)
        screen.findViewById<Button>(R.id.btn_login).performClick()
        return screen
    }

    @Test
    fun rightPasswordStoresLoginRecordsDeviceAndOpensPlans() {
        registerUser("9200000001", "pw1")
        val screen = login("9200000001", "pw1")
        waitUntil { screen.isFinishing }
        assertEquals(SelectPlanActivity::class.java.name, screen.nextActivity())
        assertEquals("true", label("status"))
        assertEquals(LocalDate.now().minusDays(1).toString(), label("validity"))
        assertEquals("{\"device_id\":\"device-c\"}", deviceOf("9200000001"))

        LedgerServer.stub.activate("9200000001", LocalDate.now().plusDays(30).toString())
        val again = login("9200000001", "pw1")
        waitUntil { again.isFinishing }
        assertEquals(MainActivity::class.java.name, again.nextActivity())
    }

    @Test
    fun wrongPasswordIsRefused() {
        registerUser("9200000002", "pw2")
        val screen = login("9200000002", "nope")
        waitUntil { latestDialog().texts().contains("Authentication Failed") }
        // A refused login stores no status label and leaves the screen open.
        assertEquals(null, label("status"))
        assertEquals(false, screen.isFinishing)
    }

    @Test
    fun fieldsAreChecked() {
        // As in registration, checks stop at the first empty or bad field; "92000" fails the
        // 10-character rule.
        var screen = login("", "pw")
        assertEquals("Please enter mobile number", screen.findViewById<EditText>(R.id.tv_phone).error)
        screen = login("92000", "pw")
        assertEquals("Please enter valid 10-digit number", screen.findViewById<EditText>(R.id.tv_phone).error)
        screen = login("9200000003", "")
        assertEquals("Please enter password", screen.findViewById<EditText>(R.id.tv_password).error)
    }

    @Test
    fun companyNumberShowsAndEyeTogglesPassword() {
        val screen = Robolectric.buildActivity(Login_Screen::class.java).setup().get()
        LedgerServer.stub
        val wNum = screen.findViewById<TextView>(R.id.w_num)
        waitUntil { wNum.text.isNotEmpty() }
        // The company number appears in w_num some time after the screen opens, hence the wait.
        assertEquals("+919000000000", wNum.text.toString())

        val password = screen.findViewById<EditText>(R.id.tv_password)
        // The touch is an ACTION_UP 2 pixels inside the field's right edge. Each tap switches the
        // password between shown and hidden.
        fun tapEye() {
            val t = SystemClock.uptimeMillis()
            val event = MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, password.right - 2f, 5f, 0)
            password.dispatchTouchEvent(event)
        }
        tapEye()
        assertTrue(password.transformationMethod is HideReturnsTransformationMethod)
        tapEye()
        assertTrue(password.transformationMethod is PasswordTransformationMethod)
    }
}
