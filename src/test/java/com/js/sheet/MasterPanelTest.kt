/*
 * Drives the master panel over one stored sheet whose numbers 12, 34, 102 and 111 hold 100, 50, 30
 * and 20, so every expected value here comes from those four and their total of 200. Before each
 * test, open() stores the sheet and starts the activity with the same model under the "gameModel"
 * extra. The helpers read boxes by their runtime-built IDs, and click() presses a view and then
 * waits. The tests cover the tick list, commission and patti, the cutting fields, rounding, andar
 * bahar, code generation and sharing.
 */
package com.js.sheet

import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.CheckBox
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.js.sheet.Model.ClientModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
class MasterPanelTest {

    /**
     * One fixed model is both stored and passed in the launch intent, so the saved sheet and the
     * model the activity receives carry the same key.
     */
    private val draw = ClientModel("GB", "13-12-2026", "13-12-2026", key = "1765600000001")
    private lateinit var master: MasterPanelActivity

    @Before
    fun open() {
        storeExample(draw)
        val intent = Intent(app(), MasterPanelActivity::class.java).putExtra("gameModel", draw)
        master = Robolectric.buildActivity(MasterPanelActivity::class.java, intent).setup().get()
        waitUntil { true }
    }

    private fun <T : android.view.View> v(id: Int): T = master.findViewById(id)
    /**
     * Box views are found by the name tvBox plus the number, so any number can be read without a
     * separate R.id constant for each box.
     */
    private fun box(n: Int) = v<EditText>(master.resources.getIdentifier("tvBox$n", "id", master.packageName)).text.toString()
    private fun boxes() = listOf(box(12), box(34), box(102), box(111))
    private fun total() = v<TextView>(R.id.tv_total).text.toString()
    private fun click(id: Int) {
        v<TextView>(id).performClick()
        waitUntil { true }
    }

    @Test
    fun savedSheetsAreSummedWhileTicked() {
        assertEquals(listOf("100", "50", "30", "20"), boxes())
        assertEquals("200", total())
        val rows = v<RecyclerView>(R.id.RecyclerView1)
        // Row index 1 shows 100, index 3 shows 50, index 10 shows 30 and index 11 shows 20; each
        // other row of the 12 shows 0.
        assertEquals(listOf("0", "100", "0", "50", "0", "0", "0", "0", "0", "0", "30", "20"),
            (0 until 12).map { rows.getChildAt(it).findViewById<TextView>(R.id.row_total).text.toString() })

        val check = v<RecyclerView>(R.id.RecyclerView2).getChildAt(0).findViewById<CheckBox>(R.id.check)
        assertTrue(check.isChecked)
        check.performClick()
        waitUntil { true }
        // Unticking the only saved sheet blanks the boxes instead of writing 0, while the total
        // shows 0.
        assertEquals(listOf("", "", "", ""), boxes())
        assertEquals("0", total())
    }

    @Test
    fun commissionAndPattiComeOffEachBox() {
        v<CheckBox>(R.id.check_com).performClick()
        // Commission takes 10 off each hundred: 100 becomes 90 and 20 becomes 18, for a total of
        // 180.
        assertEquals(listOf("90", "45", "27", "18"), boxes())
        assertEquals("180", total())
        v<CheckBox>(R.id.check_patti).performClick()
        // Patti works on the commission values, not on the saved ones: 90 becomes 86 and 18
        // becomes 17, for a total of 172.
        assertEquals(listOf("86", "43", "26", "17"), boxes())
        assertEquals("172", total())
    }

    @Test
    fun cuttingLessAndDebba() {
        v<EditText>(R.id.tv_amount).setText("10")
        click(R.id.tv_create)
        // Cutting subtracts the same amount from each box: 100 minus 10 is 90 and 20 minus 10 is
        // 10, for a total of 160.
        assertEquals(listOf("90", "40", "20", "10"), boxes())
        assertEquals("160", total())
        // Each Create works on what the boxes hold.
        v<EditText>(R.id.tv_amount).setText("")
        v<EditText>(R.id.tv_less_amount).setText("20")
        click(R.id.tv_create)
        // Less of 20 takes 20 percent off the already cut values: 90 becomes 72 and 10 becomes 8.
        assertEquals(listOf("72", "32", "16", "8"), boxes())

        v<EditText>(R.id.tv_less_amount).setText("")
        click(R.id.tv_create)
        // With every cutting field empty, Create brings back the saved total of 200.
        assertEquals("200", total())
        v<EditText>(R.id.tv_debba_amount).setText("30")
        click(R.id.tv_create)
        // Debba of 30 empties the boxes holding 30 or less, which leaves 100 plus 50, or 150.
        assertEquals(listOf("100", "50", "", ""), boxes())
        assertEquals("150", total())
    }

    @Test
    fun roundingToAStep() {
        val spinner = v<Spinner>(R.id.round_spinner)
        assertEquals(listOf("0", "5", "10", "25"), (0 until spinner.adapter.count).map { spinner.adapter.getItem(it) })
        spinner.setSelection(3)
        waitUntil { true }
        click(R.id.tv_create_round)
        // With step 25, both 30 and 20 land on 25, and 100 and 50 stay as they are.
        assertEquals(listOf("100", "50", "25", "25"), boxes())
        spinner.setSelection(0)
        waitUntil { true }
        click(R.id.tv_create_round)
        assertEquals(listOf("100", "50", "30", "20"), boxes())
    }

    @Test
    fun andarBaharSpreadsOverTheNumbers() {
        v<CheckBox>(R.id.check_andar_bahar).performClick()
        // Andar bahar moves amounts onto other numbers, here 2 and 12, yet the total stays 200;
        // unticking it restores the saved boxes.
        assertEquals(listOf("103", "5", "50", ""), listOf(box(12), box(2), box(34), box(102)))
        assertEquals("200", total())
        v<CheckBox>(R.id.check_andar_bahar).performClick()
        assertEquals(listOf("100", "", "30"), listOf(box(12), box(2), box(102)))
    }

    @Test
    fun generatedCodeIsCopied() {
        click(R.id.generate_sheet)
        val dialog = latestDialog()
        // The dialog joins number=amount pairs with # and ends with |, but the clipboard receives
        // the same text without the trailing |.
        assertTrue(dialog.texts().contains("12=100#34=50#102=30#111=20|"))
        dialog.press()
        val clipboard = master.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        assertEquals("12=100#34=50#102=30#111=20", clipboard.primaryClip!!.getItemAt(0).text.toString())

        v<RecyclerView>(R.id.RecyclerView2).getChildAt(0).findViewById<CheckBox>(R.id.check).performClick()
        click(R.id.generate_sheet)
        assertEquals("No data to generate", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun shareSendsTheSheetAsJpeg() {
        forgetFileProviderRoots()
        click(R.id.share_sheet)
        val chooser = shadowOf(master).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("image/jpeg", send.type)
        val uri = send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        // The JPEG is written under the cache images folder and shared through the app's file
        // provider, so the stream URI points there and the file must be non-empty.
        assertEquals("content://com.js.sheet.fileprovider/images/master_sheet.jpeg", uri.toString())
        assertTrue(File(master.cacheDir, "images/master_sheet.jpeg").length() > 0)
    }
}
