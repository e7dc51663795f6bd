/*
 * Exercises EntryPanelActivity for one DS draw with two stored clients, working only through its
 * views. Numbers and amounts are entered and dialogs filled, then the results are read back from
 * the numbered tvBox fields, the total, the per-row totals and the saved "Sheet" JSON. Each test
 * starts from a fresh activity built in open, which stores the clients and passes the draw as the
 * "gameModel" extra before building it. The helpers wrap the steps the screen needs in order: pick
 * a client, type the entry and amount, then tap enter.
 */
package com.js.sheet

import android.Manifest
import android.content.Context
import android.content.Intent
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ListView
import android.widget.Spinner
import android.widget.TextView
import androidx.core.content.edit
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.js.sheet.Model.ClientModel
import com.js.sheet.Model.EntryPanelModel
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class EntryPanelTest {

    private val draw = ClientModel("DS", "13-12-2026", "13-12-2026", key = "1765600000000")
    private lateinit var panel: EntryPanelActivity

    @Before
    fun open() {
        // The two clients are stored as JSON under "Clients" in "Pref". The spinner puts a "Select
        // Client" row ahead of them, so Amit is at position 1 and Bina at 2.
        val clients = listOf(ClientModel("Amit", "", ""), ClientModel("Bina", "", ""))
        app().getSharedPreferences("Pref", Context.MODE_PRIVATE).edit { putString("Clients", Gson().toJson(clients)) }
        val intent = Intent(app(), EntryPanelActivity::class.java).putExtra("gameModel", draw)
        panel = Robolectric.buildActivity(EntryPanelActivity::class.java, intent).setup().get()
    }

    private fun <T : android.view.View> v(id: Int): T = panel.findViewById(id)
    /**
     * Box views are found by resource name (tvBox1 and up), so box(12) is the field for the number
     * 12.
     */
    private fun box(n: Int) = v<EditText>(panel.resources.getIdentifier("tvBox$n", "id", panel.packageName)).text.toString()
    private fun total() = v<TextView>(R.id.tv_total).text.toString()
    /**
     * As the expectations below show, each row of RecyclerView1 totals ten boxes: row 0 covers
     * boxes 1–10, row 1 covers 11–20, and so on.
     */
    private fun rowTotal(row: Int) =
        v<RecyclerView>(R.id.RecyclerView1).getChildAt(row).findViewById<TextView>(R.id.row_total).text.toString()

    private fun selectClient(position: Int) {
        v<Spinner>(R.id.spinner).setSelection(position)
        waitUntil { true }
    }

    private fun enter(entry: String, amount: String) {
        v<EditText>(R.id.tv_entry).setText(entry)
        v<EditText>(R.id.tv_amount).setText(amount)
        v<TextView>(R.id.tv_enter).performClick()
        waitUntil { true }
    }

    private fun savedSheets(): List<EntryPanelModel> = Gson().fromJson(
        app().getSharedPreferences("Pref", Context.MODE_PRIVATE).getString("Sheet", "[]"),
        object : TypeToken<List<EntryPanelModel>>() {}.type
    )

    @Test
    fun clientIsPickedAndLocked() {
        val spinner = v<Spinner>(R.id.spinner)
        assertEquals(listOf("Select Client", "Amit", "Bina"),
            (0 until spinner.adapter.count).map { (spinner.adapter.getItem(it) as ClientModel).name })
        val dropdown = spinner.adapter.getDropDownView(1, null, spinner)
        assertEquals("1.", dropdown.findViewById<TextView>(R.id.tv_dropdown_sl).text.toString())
        // With no client chosen, the entry is refused with a toast and box 12 stays empty.
        enter("12", "10")
        assertEquals("Select Client First", ShadowToast.getTextOfLatestToast())
        assertEquals("", box(12))

        selectClient(2)
        // Adding the client locks the choice: the spinner and the add button stay disabled until
        // the sheet is saved.
        v<TextView>(R.id.tv_add_client).performClick()
        assertFalse(spinner.isEnabled)
        assertFalse(v<TextView>(R.id.tv_add_client).isEnabled)
        enter("12", "10")
        v<TextView>(R.id.tv_save_shaeet).performClick()
        waitUntil { true }
        assertTrue(spinner.isEnabled && v<TextView>(R.id.tv_add_client).isEnabled)
    }

    @Test
    fun enteredNumbersGoToTheirBoxes() {
        selectClient(1)
        // "1234" is split into the pairs 12 and 34, each getting the full 50. A single "5" goes to
        // box 5, and "00" maps to box 100.
        enter("1234", "50")
        enter("5", "20")
        enter("00", "7")
        assertEquals(listOf("50", "50", "20", "7"), listOf(box(12), box(34), box(5), box(100)))
        // The amount field is 0 here. "34(50)" and "56(20)" carry their own amounts and the bare
        // 12 also receives 50, so boxes 12 and 34 reach 100 and box 56 gets 20.
        enter("12 34(50) 56(20)", "0")
        assertEquals(listOf("100", "100", "20"), listOf(box(12), box(34), box(56)))
        // The first three entries give 50 + 50 + 20 + 7 = 127, and this one adds 50 + 50 + 20, for
        // 247.
        assertEquals("247", total())
        // Box 5 gives row 0 its 20, boxes 12 and 34 give rows 1 and 3 their 100, box 56 fills row
        // 5 and box 100 fills row 9.
        assertEquals(listOf("20", "100", "0", "100", "0", "20", "0", "0", "0", "7"), (0..9).map { rowTotal(it) })

        // An empty amount is refused with an error on the amount field, and the total stays at
        // 247.
        enter("44", "")
        assertEquals("Amount Required", v<EditText>(R.id.tv_amount).error)
        assertEquals("247", total())
    }

    @Test
    fun tickedAndarAndBaharDigitsTakeTheAmount() {
        selectClient(1)
        // Child 2 of the andar list and child 9 of the bahar list are ticked before entering.
        v<RecyclerView>(R.id.getRecyclerView_andar_EntryPanel).getChildAt(2).performClick()
        v<RecyclerView>(R.id.getRecyclerView_bahar_EntryPanel).getChildAt(9).performClick()
        enter("12", "15")
        // With digits ticked, the amount goes to boxes 113 and 110 instead of box 12, which stays
        // empty; 15 + 15 = 30.
        assertEquals(listOf("15", "15", ""), listOf(box(113), box(110), box(12)))
        assertEquals("30", total())
        assertEquals(listOf("15", "15"), listOf(rowTotal(10), rowTotal(11)))
    }

    @Test
    fun typingIntoABoxChangesTheTotalByTheDifference() {
        selectClient(1)
        enter("47", "50")
        // Box 47 held 50. Setting it to 80 raises the total by the difference of 30, from 50 to
        // 80, and row 4 (boxes 41–50) follows.
        v<EditText>(panel.resources.getIdentifier("tvBox47", "id", panel.packageName)).setText("80")
        waitUntil { true }
        assertEquals("80", total())
        assertEquals("80", rowTotal(4))
    }

    @Test
    fun laddiRangeWrapsAndCrossMakesPairs() {
        selectClient(1)
        v<TextView>(R.id.tv_laddi).performClick()
        var dialog = latestDialog()
        // Typed key by key into whichever field has the focus: 98 fills From, then focus moves to To.
        dialog.findViewById<EditText>(R.id.tv_from).requestFocus()
        "982".forEach { (dialog.currentFocus as EditText).append("$it") }
        assertEquals(listOf("98", "2"), listOf(R.id.tv_from, R.id.tv_to).map { dialog.findViewById<EditText>(it).text.toString() })
        dialog.findViewById<EditText>(R.id.tv_amount).setText("5")
        dialog.findViewById<TextView>(R.id.ok).performClick()
        // A range from 98 to 2 wraps past 100: boxes 98, 99, 100, 1 and 2 get 5 each (25 in all),
        // and box 3 is untouched.
        assertEquals(listOf("5", "5", "5", "5", "5", ""), listOf(box(98), box(99), box(100), box(1), box(2), box(3)))

        v<TextView>(R.id.tv_laddi).performClick()
        dialog = latestDialog()
        dialog.findViewById<EditText>(R.id.tv_from).setText("101")
        dialog.findViewById<EditText>(R.id.tv_to).setText("2")
        dialog.findViewById<EditText>(R.id.tv_amount).setText("5")
        dialog.findViewById<TextView>(R.id.ok).performClick()
        // 101 is out of range. The dialog stays open, so the cross fields below are filled on that
        // same dialog.
        assertEquals("Enter valid range (1-100) & Amount", ShadowToast.getTextOfLatestToast())

        dialog.findViewById<EditText>(R.id.tv_1).setText("12")
        dialog.findViewById<EditText>(R.id.tv_2).setText("34")
        dialog.findViewById<EditText>(R.id.tv_amount_cross).setText("10")
        dialog.findViewById<TextView>(R.id.ok1).performClick()
        // Cross pairs each digit of 12 with each digit of 34, giving 13, 14, 23 and 24 at 10 each.
        assertEquals(listOf("10", "10", "10", "10"), listOf(box(13), box(14), box(23), box(24)))

        v<TextView>(R.id.tv_laddi).performClick()
        dialog = latestDialog()
        dialog.findViewById<EditText>(R.id.tv_1).setText("56")
        dialog.findViewById<EditText>(R.id.tv_2).setText("56")
        dialog.findViewById<EditText>(R.id.tv_amount_cross).setText("10")
        dialog.findViewById<CheckBox>(R.id.check_pyar).isChecked = true
        dialog.findViewById<TextView>(R.id.ok1).performClick()
        // With check_pyar ticked, the doubled pairs 55 and 66 are skipped and only 56 and 65 get
        // 10. The total is 25 + 40 + 20 = 85.
        assertEquals(listOf("", "10", "10", ""), listOf(box(55), box(56), box(65), box(66)))
        assertEquals("85", total())
    }

    @Test
    fun multiTextLinesAndPalat() {
        selectClient(1)
        v<TextView>(R.id.tv_multi_text).performClick()
        var dialog = latestDialog()
        dialog.findViewById<TextView>(R.id.ok).performClick()
        // Tapping ok with empty text sets this error and adds nothing.
        assertEquals("Required Value", dialog.findViewById<EditText>(R.id.edit_multi_text).error)
        dialog.findViewById<EditText>(R.id.edit_multi_text).setText("12 34\n56=10\n67-78=5")
        dialog.findViewById<TextView>(R.id.ok).performClick()
        // "12 34" has no amount and takes the 10 given on the next line with 56, while "67-78=5"
        // gives 5 to both of its numbers. The total so far is 30 + 10 = 40.
        assertEquals(listOf("10", "10", "10", "5", "5"), listOf(box(12), box(34), box(56), box(67), box(78)))

        v<TextView>(R.id.tv_multi_text).performClick()
        dialog = latestDialog()
        dialog.findViewById<EditText>(R.id.edit_multi_text).setText("1822=50")
        dialog.findViewById<CheckBox>(R.id.check_palat).isChecked = true
        dialog.findViewById<TextView>(R.id.ok).performClick()
        // Palat adds the reverse of each pair: 18 brings in 81, and 22, which is its own reverse,
        // is filled once. The total is 40 + 3 × 50 = 190.
        assertEquals(listOf("50", "50", "50"), listOf(box(18), box(81), box(22)))
        assertEquals("190", total())
    }

    @Test
    fun saveStoresMergesAndStartsAFreshSheet() {
        selectClient(1)
        // Saving an empty sheet is refused.
        v<TextView>(R.id.tv_save_shaeet).performClick()
        assertEquals("First enter data", ShadowToast.getTextOfLatestToast())

        enter("12", "30")
        v<TextView>(R.id.tv_save_shaeet).performClick()
        waitUntil { true }
        // A save clears the boxes and resets the total for the next entry.
        assertEquals("", box(12))
        assertEquals("0", total())
        selectClient(1)
        enter("1213", "20")
        v<TextView>(R.id.tv_save_shaeet).performClick()
        waitUntil { true }

        val sheets = savedSheets()
        assertEquals(1, sheets.size)
        // Both saves for Amit are merged into one sheet keyed by the draw's key: 30 + 2 × 20 = 70.
        assertEquals(listOf("Amit", "DS", draw.key, "70"), sheets[0].let { listOf(it.clientName, it.clientGame, it.key2, it.total) })
        // box is zero-based: index 11 holds number 12 (30 + 20 = 50), and index 12 holds number
        // 13.
        assertEquals(listOf(50, 20), listOf(sheets[0].box[11], sheets[0].box[12]))
        assertEquals(android.view.View.VISIBLE, v<android.view.View>(R.id.ll_client).visibility)
        val row = v<RecyclerView>(R.id.RecyclerView2).getChildAt(0)
        assertEquals("70", row.findViewById<TextView>(R.id.tv_amount).text.toString())
    }

    @Test
    fun cancelClearsAndDeleteRemovesTickedSheets() {
        selectClient(1)
        enter("12", "30")
        v<TextView>(R.id.tv_cancel_shaeet).performClick()
        // Confirming the cancel dialog empties the boxes and resets the total.
        latestDialog().press()
        assertEquals(listOf("", "0"), listOf(box(12), total()))

        selectClient(2)
        enter("12", "30")
        v<TextView>(R.id.tv_save_shaeet).performClick()
        waitUntil { true }
        v<TextView>(R.id.tv_delete_shaeet).performClick()
        // Deleting with no sheet ticked only shows this toast. After the first row is ticked and
        // the delete confirmed, no sheets remain.
        assertEquals("Pehle client ko tick (select) karein!", ShadowToast.getTextOfLatestToast())
        v<RecyclerView>(R.id.RecyclerView2).getChildAt(0).findViewById<CheckBox>(R.id.check).performClick()
        v<TextView>(R.id.tv_delete_shaeet).performClick()
        latestDialog().press()
        assertTrue(savedSheets().isEmpty())
    }

    @Test
    @Config(shadows = [PrintRecorder::class, LoadingWebView::class])
    fun repeatAndLastEntryShowAndPrint() {
        selectClient(1)
        v<TextView>(R.id.tv_last_entry).performClick()
        assertEquals("No previous entry found yet!", ShadowToast.getTextOfLatestToast())
        enter("1234", "25")
        v<TextView>(R.id.tv_enter_panel).performClick()
        var dialog = latestDialog()
        // "1234" at 25 makes two entries, 12 and 34, so the dialog lists two rows totalling 50.
        assertEquals(2, dialog.findViewById<ListView>(R.id.ListView).adapter.count)
        assertEquals("50", dialog.findViewById<TextView>(R.id.tv_total).text.toString())
        dialog.press()
        // Pressing the dialog's button sends one print job named "Receipt".
        assertEquals(listOf("Receipt"), PrintRecorder.jobs)

        v<TextView>(R.id.tv_save_shaeet).performClick()
        waitUntil { true }
        v<TextView>(R.id.tv_last_entry).performClick()
        dialog = latestDialog()
        // After saving, the last entry is the saved sheet, labelled with its client and draw, and
        // printing it adds a second job.
        assertTrue(dialog.texts().contains("LAST: Amit (DS)"))
        assertEquals("50", dialog.findViewById<TextView>(R.id.tv_total).text.toString())
        dialog.press()
        assertEquals(listOf("Receipt", "Receipt"), PrintRecorder.jobs)
    }

    @Test
    fun scanAsksForTheCamera() {
        v<TextView>(R.id.tv_scan_qr).performClick()
        // Scanning needs a client first. Once one is chosen, it asks for the CAMERA permission and
        // nothing else.
        assertEquals("Select Client First", ShadowToast.getTextOfLatestToast())
        selectClient(1)
        v<TextView>(R.id.tv_scan_qr).performClick()
        assertArrayEquals(arrayOf(Manifest.permission.CAMERA), shadowOf(panel).lastRequestedPermission.requestedPermissions)
    }

    @Test
    fun mainSheetOpensTheMasterPanelForThisDraw() {
        v<TextView>(R.id.tv_main_sheet).performClick()
        val intent = shadowOf(panel).nextStartedActivity
        assertEquals(MasterPanelActivity::class.java.name, intent.component!!.className)
        // The same draw is passed on under "gameModel", compared by equality.
        assertEquals(draw, intent.getSerializableExtra("gameModel"))
    }
}
