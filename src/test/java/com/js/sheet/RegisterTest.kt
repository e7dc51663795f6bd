/*
 * Checks Register_Screen. register() fills in name, phone and password and presses register. Each
 * test then checks the toast, dialog, field errors or device record that follows.
 */
package com.js.sheet

import android.widget.Button
import android.widget.EditText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class RegisterTest {

    private fun register(name: String, phone: String, password: String): Register_Screen {
        val screen = Robolectric.buildActivity(Register_Screen::class.java).setup().get()
        screen.findViewById<EditText>(R.id.tv_name).setText(name)
        screen.findViewById<EditText>(R.id.tv_phone).setText(phone)
        screen.findViewById<EditText>(R.id.tv_password).setText(password)
        screen.findViewById<Button>(R.id.btn_register).performClick()
        return screen
    }

    @Test
    fun newMobileIsStoredAndUserIsBackOnLogin() {
        // The stub is only read here, so this statement is there for whatever setup reaching it
        // causes before the screens open.
        LedgerServer.stub
        val login = Robolectric.buildActivity(Login_Screen::class.java).setup().get()
        login.findViewById<Button>(R.id.btn_register).performClick()
        assertEquals(Register_Screen::class.java.name, login.nextActivity())

        val screen = register("Asha", "9100000001", "secret")
        waitUntil { screen.isFinishing }
        assertEquals("Registered Successfully, please login", ShadowToast.getTextOfLatestToast())
        // A successful registration also records a device_id for the new mobile.
        assertTrue(deviceOf("9100000001").contains("device_id"))
    }

    @Test
    fun takenMobileIsRefused() {
        registerUser("9100000002")
        val screen = register("Asha", "9100000002", "secret")
        waitUntil { latestDialog().texts().contains("already registered") }
        // A refused mobile leaves the form open.
        assertFalse(screen.isFinishing)
    }

    @Test
    fun emptyOrShortFieldsShowTheirErrors() {
        // Each case breaks one field: an empty name, a five-digit phone or an empty password. The
        // error goes on that field and no toast is raised.
        var screen = register("", "9100000003", "pw")
        assertEquals("Please enter name", screen.findViewById<EditText>(R.id.tv_name).error)
        screen = register("Asha", "91000", "pw")
        assertEquals("Please enter valid 10-digit number", screen.findViewById<EditText>(R.id.tv_phone).error)
        screen = register("Asha", "9100000003", "")
        assertEquals("Please enter password", screen.findViewById<EditText>(R.id.tv_password).error)
        assertNull(ShadowToast.getLatestToast())
    }
}
