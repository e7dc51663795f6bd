/*
 * Exercises plan selection, UPI payment and plan details against the LedgerServer stub. plans()
 * registers a mobile and stores a login whose validity ended yesterday. It then writes the label
 * preferences that choose the WhatsApp number and whether UPI is on, opens SelectPlanActivity and
 * waits for its three plan rows. Each test then taps a row, changes server state or presses back,
 * and checks which activity comes next and what is left in the label preferences.
 */
package com.js.sheet

import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.widget.Button
import android.widget.TextView
import androidx.core.content.edit
import androidx.recyclerview.widget.RecyclerView
import com.js.sheet.Plan.SelectPlanActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.net.URLDecoder
import java.time.LocalDate

@RunWith(RobolectricTestRunner::class)
class PlanTest {

    /**
     * Each test passes a different mobile, which keeps its user apart from the other tests' users
     * in the stub.
     */
    private fun plans(mobile: String, upiSwitch: String, upi: String = ""): SelectPlanActivity {
        val userId = registerUser(mobile)
        storeLogin(LocalDate.now().minusDays(1), mobile, "pw")
        app().getSharedPreferences("label", Context.MODE_PRIVATE).edit {
            putString("userid", userId); putString("comp_whatsapp", "919000000000")
            putString("upiswitch", upiSwitch); putString("upi", upi)
        }
        val screen = Robolectric.buildActivity(SelectPlanActivity::class.java).setup().get()
        val list = screen.findViewById<RecyclerView>(R.id.RecyclerView)
        // Three plans are expected; reading rows before they arrive would find no children.
        waitUntil { list.childCount == 3 }
        return screen
    }

    private fun SelectPlanActivity.tapPlan(row: Int) =
        findViewById<RecyclerView>(R.id.RecyclerView).getChildAt(row).performClick()

    @Test
    fun plansAreListedAndTappingOneAsksOnWhatsApp() {
        val screen = plans("9300000001", "0")
        val row = screen.findViewById<RecyclerView>(R.id.RecyclerView).getChildAt(1)
        assertEquals("Gold Quarterly", row.findViewById<TextView>(R.id.tv_name).text.toString())
        assertEquals("3 Months", row.findViewById<TextView>(R.id.tv_month).text.toString())
        assertEquals("499", row.findViewById<TextView>(R.id.tv_amount).text.toString())

        screen.tapPlan(1)
        val intent = shadowOf(screen).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        // The WhatsApp link is URL-encoded, so it is decoded before the phone, name and plan are
        // checked.
        val uri = URLDecoder.decode(intent.dataString, "UTF-8")
        assertTrue(uri.startsWith("https://api.whatsapp.com/send?phone=919000000000"))
        assertTrue(uri.contains("Name: Ravi") && uri.contains("Plan: Gold Quarterly"))
    }

    @Test
    fun upiPaymentIsCheckedByTheServer() {
        // A chooser activity is registered with the package manager so that the chooser wrapping
        // the UPI intent resolves and is recorded as started for result.
        shadowOf(app().packageManager).apply {
            val chooser = ComponentName("android", "ChooserActivity")
            addActivityIfNotPresent(chooser)
            addIntentFilterForActivity(chooser, IntentFilter(Intent.ACTION_CHOOSER).apply { addCategory(Intent.CATEGORY_DEFAULT) })
        }
        val screen = plans("9300000002", "1", "shop@upi")
        fun pay() {
            screen.tapPlan(0)
            val started = shadowOf(screen).nextStartedActivityForResult
            val pay = started.intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
            // pa is the upi preference in encoded form, and tn and am come from row 0, the monthly
            // silver plan at 199.
            assertEquals("upi://pay?pa=shop%40upi&pn=JS%20Sheet&tn=Subscription%20Silver%20Monthly&am=199&cu=INR", pay.dataString)
            shadowOf(screen).receiveResult(started.intent, Activity.RESULT_OK, Intent().putExtra("response", "txnId=1&Status=SUCCESS"))
        }
        pay()
        // A SUCCESS response from the UPI app is not enough on its own: while the stub refuses
        // payments, the server update fails.
        waitUntil { ShadowToast.getTextOfLatestToast() == "Update Failed" }

        LedgerServer.stub.acceptPayments(true)
        try {
            pay()
            waitUntil { latestDialog().texts().contains("Plan Activated") }
        } finally {
            // The stub goes back to refusing payments even if the wait fails, so later tests start
            // from the same state.
            LedgerServer.stub.acceptPayments(false)
        }
        latestDialog().press()
        assertEquals(Login_Screen::class.java.name, screen.nextActivity())
        // After activation the user is sent to login again and the status label is removed.
        assertEquals(null, label("status"))
    }

    @Test
    fun planActivatedMeanwhileOpensMain() {
        val screen = plans("9300000003", "0")
        // The activation happens after the screen has opened; the screen still finishes and moves
        // on to MainActivity.
        LedgerServer.stub.activate("9300000003", LocalDate.now().plusDays(10).toString())
        waitUntil { screen.isFinishing }
        assertEquals(MainActivity::class.java.name, screen.nextActivity())
    }

    @Test
    fun backWithExpiredPlanLogsOut() {
        val screen = plans("9300000004", "0")
        screen.onBackPressed()
        assertEquals(Login_Screen::class.java.name, screen.nextActivity())
        // Leaving plan selection while the plan is expired acts as a logout.
        assertEquals(null, label("status"))
    }

    @Test
    fun planDetailsShowAndRefreshFromServer() {
        registerUser("9300000005")
        storeLogin(LocalDate.now().plusDays(3), "9300000005", "pw")
        LedgerServer.stub.activate("9300000005", LocalDate.now().plusDays(20).toString())
        val screen = Robolectric.buildActivity(PlanDetailsActivity::class.java).setup().get()
        fun text(id: Int) = screen.findViewById<TextView>(id).text.toString()
        assertEquals("Ravi", text(R.id.tv_detail_name))
        assertEquals("9300000005", text(R.id.tv_detail_phone))
        // Name, phone and plan are shown from local storage at once, while days left and validity
        // wait for the server's 20-day validity to replace the stored 3-day one.
        assertEquals("Free Trial", text(R.id.tv_detail_plan_id))
        waitUntil { text(R.id.tv_detail_days_left) == "20 Days Left" }
        assertEquals(LocalDate.now().plusDays(20).toString(), label("validity"))
        assertTrue(text(R.id.tv_detail_created_at).endsWith(LocalDate.now().year.toString()))

        screen.findViewById<Button>(R.id.btn_renew_plan).performClick()
        assertEquals(SelectPlanActivity::class.java.name, screen.nextActivity())
    }
}
