/*
 * Drives the Accounts page of MainActivity under Robolectric. Each test writes declared draws to
 * the "Account" preferences as JSON, opens the main screen on its third page and reads the
 * ShowDrawDeclareFragment's list and grand total. Entries are stored only for the older DS draw
 * through storeExample, so every expected total comes from that draw and the FD and GL draws add
 * nothing. The last test follows the selection through ShowAllClientDrawActivity to
 * OneClientData_Activity and then its share action.
 */
package com.js.sheet

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.CheckBox
import android.widget.TextView
import androidx.core.content.edit
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.google.gson.Gson
import com.js.sheet.Fragments.OneClientData_Activity
import com.js.sheet.Fragments.ShowAllClientDrawActivity
import com.js.sheet.Fragments.ShowDrawDeclareFragment
import com.js.sheet.Model.ClientModel
import com.js.sheet.Model.EntryPanelModel
import com.google.gson.reflect.TypeToken
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboMenuItem
import org.robolectric.shadows.ShadowToast
import java.time.LocalDate

@RunWith(RobolectricTestRunner::class)
class AccountsTest {

    /**
     * Both draws have declare = 12 and differ only in name, date and key. Their dates put newer
     * ahead of older in the list.
     */
    private val older = ClientModel("DS", "28-11-2026", "28-11-2026", key = "1764300000000", declare = 12)
    private val newer = ClientModel("FD", "02-12-2026", "02-12-2026", key = "1764600000000", declare = 12)

    private lateinit var main: MainActivity

    /**
     * The login (valid for 30 days) and the declared draws are both stored before the activity is
     * built, so the page reads them when it first loads.
     */
    private fun accounts(vararg declared: ClientModel): View {
        storeLogin(LocalDate.now().plusDays(30))
        app().getSharedPreferences("Account", Context.MODE_PRIVATE).edit { putString("Declare", Gson().toJson(declared)) }
        main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.findViewById<ViewPager>(R.id.view_pager).currentItem = 2
        // The page is a child fragment of a top-level page fragment, so both fragment managers are
        // searched until that fragment has a view.
        waitUntil { main.supportFragmentManager.fragments.any { f -> f.childFragmentManager.fragments.any { it is ShowDrawDeclareFragment && it.view != null } } }
        waitUntil { true }
        return main.supportFragmentManager.fragments.flatMap { it.childFragmentManager.fragments }
            .first { it is ShowDrawDeclareFragment }.requireView()
    }

    /**
     * Reads a text view inside the row laid out at the given index; rows that are not laid out
     * cannot be read this way.
     */
    private fun row(list: RecyclerView, index: Int, id: Int) = list.getChildAt(index).findViewById<TextView>(id).text.toString()

    @Test
    fun declaredDrawsAreListedLatestFirstWithTheirAmounts() {
        storeExample(older)
        val view = accounts(older, newer)
        val list = view.findViewById<RecyclerView>(R.id.RecyclerView)
        // FD, dated 02-12, comes before DS, dated 28-11, because the list is latest first. FD has
        // no entries, so it shows 0.0.
        assertEquals(listOf("FD", "DS"), (0..1).map { row(list, it, R.id.tv_name) })
        assertEquals(listOf("0.0", "-8806.5"), (0..1).map { row(list, it, R.id.tv_amount) })
        assertEquals("Grand Total = -8806.5", view.findViewById<TextView>(R.id.grand_total).text.toString())
        assertEquals(View.VISIBLE, view.findViewById<View>(R.id.l1).visibility)
    }

    @Test
    fun grandTotalCountsDrawsOffTheScreen() {
        storeExample(older)
        val later = (1..15).map { ClientModel("GL", "%02d-12-2026".format(it), "%02d-12-2026".format(it), key = "k$it", declare = 5) }
        val view = accounts(*(later + older).toTypedArray())
        // The 15 GL draws are dated 01-12 to 15-12, all later than DS, so the DS row lies beyond
        // the laid-out rows. The total still includes its −8806.5, which shows it is summed from
        // the data and not from the visible rows.
        assertTrue(view.findViewById<RecyclerView>(R.id.RecyclerView).childCount < 16)
        assertEquals("Grand Total = -8806.5", view.findViewById<TextView>(R.id.grand_total).text.toString())
    }

    @Test
    fun withNoDeclaredDrawTheTotalIsHidden() {
        val view = accounts()
        assertEquals(View.GONE, view.findViewById<View>(R.id.l1).visibility)
    }

    @Test
    fun selectedDrawsOpenTheClientsAndTheirDetails() {
        storeExample(older)
        // A sheet whose client is no longer stored is left out.
        val pref = app().getSharedPreferences("Pref", Context.MODE_PRIVATE)
        val sheets: List<EntryPanelModel> = Gson().fromJson(pref.getString("Sheet", ""), object : TypeToken<List<EntryPanelModel>>() {}.type)
        // The extra sheet copies Amit's first sheet under the client name Ghost, who is not among
        // the stored clients.
        pref.edit { putString("Sheet", Gson().toJson(sheets + sheets[0].copy(clientName = "Ghost"))) }
        val view = accounts(older, newer)
        view.findViewById<TextView>(R.id.tv_open).performClick()
        assertEquals("First Select Any Draw", ShadowToast.getTextOfLatestToast())
        view.findViewById<CheckBox>(R.id.check_all).performClick()
        waitUntil { true }
        val list = view.findViewById<RecyclerView>(R.id.RecyclerView)
        // check_all ticks both rows.
        assertTrue((0..1).all { list.getChildAt(it).findViewById<CheckBox>(R.id.check).isChecked })
        view.findViewById<TextView>(R.id.tv_open).performClick()
        val intent = shadowOf(main).nextStartedActivity
        assertEquals(ShowAllClientDrawActivity::class.java.name, intent.component!!.className)

        val clients = Robolectric.buildActivity(ShowAllClientDrawActivity::class.java, intent).setup().get()
        waitUntil { true }
        val clientList = clients.findViewById<RecyclerView>(R.id.RecyclerView)
        assertEquals(1, clientList.adapter!!.itemCount)
        // There is only one row: the Ghost sheet adds neither a row nor anything to the total.
        assertEquals(listOf("Amit", "DS", "-8806.5"), listOf(R.id.tv_name, R.id.tv_game, R.id.tv_amount).map { row(clientList, 0, it) })
        assertEquals("Grand Total = -8806.5", clients.findViewById<TextView>(R.id.grand_total).text.toString())

        clientList.getChildAt(0).findViewById<TextView>(R.id.tv_action).performClick()
        val detailIntent = shadowOf(clients).nextStartedActivity
        val detail = Robolectric.buildActivity(OneClientData_Activity::class.java, detailIntent).setup().get()
        waitUntil { true }
        val detailList = detail.findViewById<RecyclerView>(R.id.RecyclerView)
        assertEquals(1, detailList.adapter!!.itemCount)
        // The expected figures add up: 20 + 9000 + 450.0 − 463.50 = 9006.50, the sub total. The
        // final amount is then 200 − 9006.50 = −8806.50, the same as the Accounts total.
        assertEquals(listOf("20", "9000", "450.0", "-463.50", "9006.50"),
            listOf(R.id.tv_com_amount, R.id.tv_jodi_amount, R.id.tv_in_out_amount, R.id.tv_patti_amount, R.id.sub_total).map { row(detailList, 0, it) })
        assertEquals("Final Amount : ( 200 - 9006.50 ) = -8806.50", row(detailList, 0, R.id.final_amount))
        // Runs of whitespace in the grand total are collapsed before comparing, so only the words
        // and numbers are checked.
        assertEquals("Final Grand Amount : ( 200.0 - 9006.5 ) = -8806.5",
            detail.findViewById<TextView>(R.id.grand_total).text.toString().replace(Regex("\\s+"), " ").trim())

        forgetFileProviderRoots()
        detail.onOptionsItemSelected(RoboMenuItem(R.id.action_share))
        val chooser = shadowOf(detail).nextStartedActivity
        // Share starts a chooser, and the send intent sits inside it under EXTRA_INTENT. That
        // intent carries the report image in EXTRA_STREAM as a file-provider content URI.
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("content://com.js.sheet.fileprovider/images/account_report.jpeg",
            send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM).toString())
    }
}
