/*
 * Covers how MainActivity reacts to the stored login: a login bound to another device, a validity
 * the server holds as expired, the days-left badge and the logout confirmation.
 */
package com.js.sheet

import android.view.View
import com.js.sheet.Plan.SelectPlanActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.fakes.RoboMenuItem
import java.time.LocalDate

@RunWith(RobolectricTestRunner::class)
class SessionTest {

    @Test
    fun loginOnAnotherDeviceEndsThisSession() {
        // The account belongs to device-b while this install claims device-a, and that mismatch is
        // what ends the session.
        registerUser("9400000001", device = "device-b")
        LedgerServer.stub.activate("9400000001", LocalDate.now().plusDays(9).toString())
        setDeviceId("device-a")
        storeLogin(LocalDate.now().plusDays(9), "9400000001", "pw")
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The dialog may not exist yet, so the null-tolerant lookup keeps the wait from failing
        // early.
        waitUntil { latestDialogOrNull()?.texts()?.contains("Session Expired") == true }
        latestDialog().press()
        assertEquals(Login_Screen::class.java.name, main.nextActivity())
        assertEquals(null, label("status"))
    }

    @Test
    fun serverValidityIsStoredAndExpiredOneOpensPlans() {
        registerUser("9400000002", device = "device-a")
        setDeviceId("device-a")
        // No activation is made on the stub, so the nine days stored locally give way to the
        // server's date of yesterday.
        storeLogin(LocalDate.now().plusDays(9), "9400000002", "pw")
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        waitUntil { main.isFinishing }
        assertEquals(SelectPlanActivity::class.java.name, main.nextActivity())
        assertEquals(LocalDate.now().minusDays(1).toString(), label("validity"))
    }

    @Test
    fun validityBadgeOpensPlanDetails() {
        storeLogin(LocalDate.now().plusDays(4))
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        waitUntil { main.findViewById<View>(R.id.ll_badge_root) != null }
        // Four days of stored validity show as 4 Days Left.
        assertEquals("4 Days Left", main.findViewById<android.widget.TextView>(R.id.tv_badge_days).text.toString())
        main.findViewById<View>(R.id.ll_badge_root).performClick()
        assertEquals(PlanDetailsActivity::class.java.name, main.nextActivity())
    }

    @Test
    fun logoutAsksThenClearsTheLogin() {
        storeLogin(LocalDate.now().plusDays(4))
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.onOptionsItemSelected(RoboMenuItem(R.id.logout))
        // Choosing logout only asks first; the login status stays until the dialog is confirmed.
        assertEquals("true", label("status"))
        latestDialog().press()
        assertEquals(Login_Screen::class.java.name, main.nextActivity())
        assertEquals(null, label("status"))
    }
}
