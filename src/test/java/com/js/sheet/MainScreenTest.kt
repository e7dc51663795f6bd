/*
 * Drives MainActivity's pages and checks both the screens and what they write to shared
 * preferences. Sheet names go under "Pref"/"Games", today's draws under "PrefGraw"/"Games",
 * clients and entries under "Pref", and declared draws under "Account". open stores a login valid
 * for 30 days and then builds the activity. Helpers reach into the page fragments by type and read
 * the stored lists back with Gson.
 */
package com.js.sheet

import android.content.Context
import android.content.Intent
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.Spinner
import android.widget.TextView
import androidx.core.content.edit
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.js.sheet.Fragments.ClientsFragment
import com.js.sheet.Fragments.GameFragment
import com.js.sheet.Model.ClientModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboMenuItem
import org.robolectric.shadows.ShadowToast
import java.text.SimpleDateFormat
import java.time.LocalDate
import java.util.Date
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class MainScreenTest {

    private lateinit var main: MainActivity

    @Before
    fun open() {
        storeLogin(LocalDate.now().plusDays(30))
        main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    /**
     * Takes the first top-level fragment of type F and throws if that page has not been created.
     */
    private inline fun <reified F : Fragment> fragment(): F =
        main.supportFragmentManager.fragments.first { it is F } as F

    private fun <T : android.view.View> game(id: Int): T = fragment<GameFragment>().requireView().findViewById(id)
    private fun <T : android.view.View> clients(id: Int): T = fragment<ClientsFragment>().requireView().findViewById(id)

    private fun sheetNames(): List<String> {
        val spinner = game<Spinner>(R.id.spinner)
        // Spinner items are ClientModel objects, so the sheet names are their name fields,
        // placeholder included.
        return (0 until spinner.adapter.count).map { (spinner.adapter.getItem(it) as ClientModel).name }
    }

    private fun draws(): List<ClientModel> = Gson().fromJson(
        app().getSharedPreferences("PrefGraw", Context.MODE_PRIVATE).getString("Games", "[]"),
        object : TypeToken<List<ClientModel>>() {}.type
    )

    /**
     * indexOf gives −1 for a name that is not in the spinner; the tests only pass names known to
     * be present.
     */
    private fun create(name: String) {
        val spinner = game<Spinner>(R.id.spinner)
        spinner.setSelection(sheetNames().indexOf(name))
        game<Button>(R.id.create).performClick()
        waitUntil { true }
    }

    /**
     * The Accounts list lives in a child fragment. This returns null until some child fragment has
     * a view.
     */
    private fun accountsList(): RecyclerView? = main.supportFragmentManager.fragments
        .flatMap { it.childFragmentManager.fragments }.firstOrNull { it.view != null }?.requireView()?.findViewById(R.id.RecyclerView)

    private fun drawRow(index: Int) = game<RecyclerView>(R.id.RecyclerView).getChildAt(index)

    @Test
    fun tabsHaveIconsAndTheTitleFollowsThem() {
        val tabs = main.findViewById<TabLayout>(R.id.tab_layout)
        assertEquals(listOf("Sheet", "Clients", "Accounts"), (0..2).map { tabs.getTabAt(it)!!.text.toString() })
        assertTrue((0..2).all { tabs.getTabAt(it)!!.icon != null })
        val pager = main.findViewById<ViewPager>(R.id.view_pager)
        pager.currentItem = 1
        // Two seconds of looper time are idled so that the page change and the title update
        // complete.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2))
        assertEquals("Clients", main.supportActionBar!!.title)
        pager.currentItem = 0
        waitUntil { true }
        assertEquals("JS Sheet", main.supportActionBar!!.title)
    }

    @Test
    fun sheetNamesStartWithTheFourAndCanBeAddedAndDeleted() {
        // "Select Sheet" is a placeholder row. The four built-in names follow it and are also
        // stored under "Pref"/"Games".
        assertEquals(listOf("Select Sheet", "DS", "FD", "GB", "GL"), sheetNames())
        val stored: List<ClientModel> = Gson().fromJson(
            app().getSharedPreferences("Pref", Context.MODE_PRIVATE).getString("Games", null),
            object : TypeToken<List<ClientModel>>() {}.type
        )
        assertEquals(listOf("DS", "FD", "GB", "GL"), stored.map { it.name })

        main.onOptionsItemSelected(RoboMenuItem(R.id.enter_sheet))
        latestDialog().press()
        // An empty name is refused with a toast.
        assertEquals("Enter Sheet Name First", ShadowToast.getTextOfLatestToast())
        // Turned, so the pages come back from the saved state.
        main = Robolectric.buildActivity(MainActivity::class.java).setup().recreate().get()
        main.onOptionsItemSelected(RoboMenuItem(R.id.enter_sheet))
        val dialog = latestDialog()
        // The dialog's edit text is found by walking the dialog's view tree rather than by id.
        findEditText(dialog.window!!.decorView).setText("KL")
        dialog.press()
        assertEquals(listOf("Select Sheet", "DS", "FD", "GB", "GL", "KL"), sheetNames())

        val spinner = game<Spinner>(R.id.spinner)
        // Built-in names show no delete icon. The added KL row at position 5 does, and deleting it
        // after confirmation leaves the four built-in names.
        val builtIn = spinner.adapter.getView(1, null, spinner).findViewById<ImageView>(R.id.delete)
        assertEquals(android.view.View.GONE, builtIn.visibility)
        spinner.adapter.getView(5, null, spinner).findViewById<ImageView>(R.id.delete).performClick()
        latestDialog().press()
        assertEquals(listOf("Select Sheet", "DS", "FD", "GB", "GL"), sheetNames())
    }

    /**
     * Searches depth first. runCatching catches the NoSuchElementException thrown by a subtree
     * without an EditText and moves on to the next child; the return inside it leaves findEditText
     * because runCatching is inline.
     */
    private fun findEditText(v: android.view.View): EditText {
        if (v is EditText) return v
        if (v is android.view.ViewGroup) for (i in 0 until v.childCount) {
            runCatching { return findEditText(v.getChildAt(i)) }
        }
        throw NoSuchElementException()
    }

    @Test
    fun todaysDrawIsCreatedOncePerNameAndOpens() {
        game<Button>(R.id.create).performClick()
        // With the placeholder selected, create only shows this toast.
        assertEquals("Select Sheet", ShadowToast.getTextOfLatestToast())
        create("FD")
        create("GB")
        val today = SimpleDateFormat("dd-MM-yyyy", Locale.getDefault()).format(Date())
        // The newest draw comes first. Each draw has today's date as dd-MM-yyyy and a non-empty
        // key.
        assertEquals(listOf("GB", "FD"), draws().map { it.name })
        assertTrue(draws().all { it.addDate == today && it.key.isNotEmpty() })
        assertEquals("GB", drawRow(0).findViewById<TextView>(R.id.tv_game_name).text.toString())

        create("FD")
        // A second draw with the same name on the same day is refused, leaving two draws.
        assertEquals("You Can't Create Game More Then One of Same Name in One Day", ShadowToast.getTextOfLatestToast())
        assertEquals(2, draws().size)

        drawRow(1).findViewById<TextView>(R.id.tv_action).performClick()
        val intent = shadowOf(main).nextStartedActivity
        assertEquals(EntryPanelActivity::class.java.name, intent.component!!.className)
        // Row 1 is FD, the older draw, and it is the draw passed on as "gameModel".
        assertEquals(draws()[1], intent.getSerializableExtra("gameModel"))
    }

    @Test
    fun declaringStoresTheAmountAndUndeclareRemovesIt() {
        create("DS")
        storeExample(draws()[0])
        drawRow(0).findViewById<ImageView>(R.id.declare_img).performClick()
        var dialog = latestDialog()
        dialog.findViewById<TextView>(R.id.tv_declare).performClick()
        // Declaring with no number sets "Required" on the field.
        assertEquals("Required", dialog.findViewById<EditText>(R.id.tv_jodi_num).error)

        dialog.findViewById<EditText>(R.id.tv_jodi_num).setText("34")
        // Typing 34 shows its two digits separately.
        assertEquals("3", dialog.findViewById<TextView>(R.id.tv_jodi_dig1).text.toString())
        assertEquals("4", dialog.findViewById<TextView>(R.id.tv_jodi_dig2).text.toString())
        dialog.findViewById<TextView>(R.id.tv_declare).performClick()
        // Declared again: replaces the first.
        drawRow(0).findViewById<ImageView>(R.id.declare_img).performClick()
        dialog = latestDialog()
        // The dialog opens prefilled with the declared number. Declaring 12 replaces it, so only
        // one record remains.
        assertEquals("34", dialog.findViewById<EditText>(R.id.tv_jodi_num).text.toString())
        dialog.findViewById<EditText>(R.id.tv_jodi_num).setText("12")
        dialog.findViewById<TextView>(R.id.tv_declare).performClick()
        waitUntil { true }

        val declared = declared()
        assertEquals(1, declared.size)
        assertEquals(12, declared[0].declare)
        // The record holds the number 12 and the amount −8820.0 for the entries stored by
        // storeExample.
        assertEquals("-8820.0", declared[0].amount)
        // A declared draw's name is shown in red. After undeclare, the record is gone and the
        // colour returns to teal_700.
        assertEquals(main.getColor(R.color.red), drawRow(0).findViewById<TextView>(R.id.tv_game_name).currentTextColor)

        drawRow(0).findViewById<ImageView>(R.id.declare_img).performClick()
        latestDialog().findViewById<TextView>(R.id.tv_undeclare).performClick()
        waitUntil { true }
        assertTrue(declared().isEmpty())
        assertEquals(main.getColor(R.color.teal_700), drawRow(0).findViewById<TextView>(R.id.tv_game_name).currentTextColor)
    }

    private fun declared(): List<ClientModel> = Gson().fromJson(
        app().getSharedPreferences("Account", Context.MODE_PRIVATE).getString("Declare", "[]"),
        object : TypeToken<List<ClientModel>>() {}.type
    )

    @Test
    fun clientsAreAddedEditedAndDeletedWithTheirEntries() {
        main.findViewById<ViewPager>(R.id.view_pager).currentItem = 1
        waitUntil { true }
        clients<Button>(R.id.add).performClick()
        // A blank name is refused with an error.
        assertEquals("Client name required", clients<EditText>(R.id.client_name).error)

        clients<EditText>(R.id.client_name).setText("Amit")
        clients<EditText>(R.id.tv_pair_rate).setText("90")
        clients<EditText>(R.id.tv_rate_in_out).setText("9.5")
        clients<Button>(R.id.add).performClick()
        waitUntil { true }
        val list = clients<RecyclerView>(R.id.RecyclerView)
        val row = list.getChildAt(0)
        assertEquals("Amit", row.findViewById<TextView>(R.id.tv_name).text.toString())
        assertEquals("90", row.findViewById<TextView>(R.id.tv_pair_rate).text.toString())
        // The commission was left empty, so it shows 0.
        assertEquals("0", row.findViewById<TextView>(R.id.tv_pair_comission).text.toString())
        assertEquals("9.5", row.findViewById<TextView>(R.id.tv_in_out_rate).text.toString())

        row.findViewById<ImageView>(R.id.edit).performClick()
        assertEquals("Amit", clients<EditText>(R.id.client_name).text.toString())
        assertEquals("90", clients<EditText>(R.id.tv_pair_rate).text.toString())
        clients<EditText>(R.id.tv_pair_comission).setText("10")
        clients<Button>(R.id.add).performClick()
        waitUntil { true }
        // Saving while editing updates the one client instead of adding a second.
        assertEquals(1, list.adapter!!.itemCount)
        assertEquals("10", list.getChildAt(0).findViewById<TextView>(R.id.tv_pair_comission).text.toString())
        // The stored JSON key is pair_comissio, exactly as written.
        assertTrue(app().getSharedPreferences("Pref", Context.MODE_PRIVATE).getString("Clients", "")!!.contains("\"pair_comissio\":10"))

        storeExample(ClientModel("DS", "", ""))
        list.getChildAt(0).findViewById<ImageView>(R.id.delete).performClick()
        latestDialog().press()
        assertEquals(0, list.adapter!!.itemCount)
        val pref = app().getSharedPreferences("Pref", Context.MODE_PRIVATE)
        // Deleting a client also removes its sheets, so both lists are stored as empty arrays.
        assertEquals("[]", pref.getString("Clients", null))
        assertEquals("[]", pref.getString("Sheet", null))

        // An edit started on a view that is then rebuilt: the form shows Add, and Add adds.
        clients<EditText>(R.id.client_name).setText("Bina")
        clients<Button>(R.id.add).performClick()
        waitUntil { true }
        list.getChildAt(0).findViewById<ImageView>(R.id.edit).performClick()
        val page = fragment<ClientsFragment>()
        // Detaching and attaching the page rebuilds its view while an edit is pending, and the
        // rebuilt form adds Chand as a new client.
        main.supportFragmentManager.beginTransaction().detach(page).commitNow()
        main.supportFragmentManager.beginTransaction().attach(page).commitNow()
        clients<EditText>(R.id.client_name).setText("Chand")
        clients<Button>(R.id.add).performClick()
        waitUntil { true }
        fun stored() = Gson().fromJson<List<ClientModel>>(pref.getString("Clients", null), object : TypeToken<List<ClientModel>>() {}.type).map { it.name }
        assertEquals(listOf("Bina", "Chand"), stored())

        // Chand is being edited when Bina, above, is deleted: the update still goes to Chand.
        val rows = clients<RecyclerView>(R.id.RecyclerView)
        rows.getChildAt(1).findViewById<ImageView>(R.id.edit).performClick()
        rows.getChildAt(0).findViewById<ImageView>(R.id.delete).performClick()
        latestDialog().press()
        clients<EditText>(R.id.client_name).setText("Chandu")
        clients<Button>(R.id.add).performClick()
        // The edit follows the client, not its row index. Chand moves to index 0 when Bina is
        // deleted, yet the update still renames Chand.
        assertEquals(listOf("Chandu"), stored())
    }

    @Test
    fun cleanClearsDrawsEntriesAndDeclarations() {
        create("DS")
        storeExample(draws()[0])
        app().getSharedPreferences("Account", Context.MODE_PRIVATE).edit { putString("Declare", Gson().toJson(draws())) }
        val pager = main.findViewById<ViewPager>(R.id.view_pager)
        pager.currentItem = 2
        // Waits until the Accounts list exists; one declared draw is listed before cleaning.
        waitUntil { accountsList() != null }
        assertEquals(1, accountsList()!!.adapter!!.itemCount)
        main.onOptionsItemSelected(RoboMenuItem(R.id.clean))
        latestDialog().press()
        waitUntil { true }
        assertEquals(0, accountsList()!!.adapter!!.itemCount)
        pager.currentItem = 0
        waitUntil { true }
        // Clean removes the draws, the "Sheet" and "Declare" entries and the Sheet page's list,
        // but keeps the clients.
        assertTrue(draws().isEmpty())
        assertNull(app().getSharedPreferences("Pref", Context.MODE_PRIVATE).getString("Sheet", null))
        assertNull(app().getSharedPreferences("Account", Context.MODE_PRIVATE).getString("Declare", null))
        assertEquals(0, game<RecyclerView>(R.id.RecyclerView).adapter!!.itemCount)
        assertNotNull(app().getSharedPreferences("Pref", Context.MODE_PRIVATE).getString("Clients", null))
    }

    @Test
    fun whatsAppIconOpensTheCompanyNumber() {
        game<ImageView>(R.id.whatsApp).performClick()
        // With no stored company number, the icon starts nothing.
        assertNull(shadowOf(main).nextStartedActivity)
        app().getSharedPreferences("label", Context.MODE_PRIVATE).edit { putString("comp_whatsapp", "919000000000") }
        game<ImageView>(R.id.whatsApp).performClick()
        val intent = shadowOf(main).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        // The stored number gets a "+" prefix and is sent with the text Hi in a WhatsApp link
        // opened through ACTION_VIEW. The main screen stays open.
        assertEquals("https://api.whatsapp.com/send?phone=+919000000000&text=Hi", intent.dataString)
        assertFalse(main.isFinishing)
    }
}
