/*
 * Computes each client's net result for the draws picked on the previous screen, lists it, and
 * shows a coloured grand total. onCreate reads the picked draws from the intent into
 * Games_Selected_Draw. getClient then loads the client list from the "Pref" preferences, and
 * getSheetData, which needs those clients, checks every saved sheet entry against every picked
 * draw. Each matching entry is reduced by commission, pair and in/out payouts and patti, merged
 * into one row per client name, and handed to AccountClientDrawAdapters together with the full
 * client list.
 */
package com.js.sheet.Fragments

import android.os.Bundle
import android.text.Html
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.js.sheet.Adapters.AccountClientDrawAdapters
import com.js.sheet.Model.ClientModel
import com.js.sheet.Model.EntryPanelModel
import com.js.sheet.R

class ShowAllClientDrawActivity : AppCompatActivity() {

    private lateinit var recyclerView: RecyclerView
    private lateinit var toolbar: Toolbar
    private val clientModels = ArrayList<ClientModel>()
    private val panelModelsSheet = ArrayList<EntryPanelModel>()
    private var accountClientDrawAdapters: AccountClientDrawAdapters? = null
    /**
     * Sum of every net amount added in getSheetData; it is reset at the start of that method so a
     * rerun does not add to the previous figure.
     */
    private var grandTotal = 0f

    companion object {
        var tv_grand_total: TextView? = null
        /**
         * Replaced on every onCreate; each draw's name and key pick which sheet entries are
         * counted.
         */
        var Games_Selected_Draw: ArrayList<ClientModel> = ArrayList()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_show_all_client_draw)
        toolbar = findViewById(R.id.toolbar)
        setSupportActionBar(toolbar)
        supportActionBar?.title = "Accounts - Clients List"
        toolbar.setNavigationOnClickListener {
            finish()
        }

        val extras = intent.getBundleExtra("BUNDLE")
        // If the bundle or key is missing, or the value is not an ArrayList, this becomes an empty
        // list, so no entry matches, the list stays empty and the shown total is 0.
        Games_Selected_Draw = (extras?.getSerializable("ARRAYLIST")) as? ArrayList<ClientModel> ?: ArrayList()

        recyclerView = findViewById(R.id.RecyclerView)
        tv_grand_total = findViewById(R.id.grand_total)
        recyclerView.layoutManager = LinearLayoutManager(this)

        // Order matters: getSheetData looks up each entry's client in clientModels, so clients
        // must already be loaded.
        getClient()
        getSheetData()
    }

    private fun getClient() {
        clientModels.clear()
        val prefs = getSharedPreferences("Pref", MODE_PRIVATE)
        val response = prefs.getString("Clients", null)
        response?.let {
            val list = Gson().fromJson<ArrayList<ClientModel>>(it, object : TypeToken<List<ClientModel>>() {}.type)
            clientModels.addAll(list)
        }
    }

    private fun getSheetData() {
        panelModelsSheet.clear()
        grandTotal = 0f
        val prefs = getSharedPreferences("Pref", MODE_PRIVATE)
        val response = prefs.getString("Sheet", null)
        response?.let {
            val listSheet = Gson().fromJson<ArrayList<EntryPanelModel>>(it, object : TypeToken<List<EntryPanelModel>>() {}.type)
            for (draw in Games_Selected_Draw) {
                for (entryPanelModel in listSheet) {
                    var total = 0
                    if (entryPanelModel.clientGame == draw.name && entryPanelModel.key2 == draw.key) {
                        // Entries whose clientName matches no client are skipped and count in
                        // neither the rows nor the grand total.
                        val client = clientModels.find { it.name == entryPanelModel.clientName } ?: continue

                        total = entryPanelModel.total.toIntOrNull() ?: 0
                        val pairCommission = (client.pair_comissio * total) / 100
                        var deductions = pairCommission.toFloat()

                        val decNo = draw.declare
                        val sDecNo = decNo.toString().let {
                            if (it.length == 1) "0$it" else it
                        }
                        // The declared number picks its pair box at index decNo - 1, and 0 uses
                        // index 99; for example, declare 45 reads box[44]. A missing index counts
                        // as 0.
                        val decBox = if (decNo != 0) {
                            val boxValue = entryPanelModel.box.getOrNull(decNo - 1) ?: 0
                            client.pair_rate * boxValue
                        } else {
                            val boxValue = entryPanelModel.box.getOrNull(99) ?: 0
                            client.pair_rate * boxValue
                        }
                        deductions += decBox.toFloat()

                        // The two digits of the padded number choose the in and out boxes: 45
                        // reads in box[113] and out box[104]. A 0 digit uses box[119] for in and
                        // box[109] for out, so declare 7 ("07") reads box[119] and box[106].
                        val inDigit = sDecNo.substring(0, 1).toIntOrNull() ?: 0
                        val outDigit = sDecNo.substring(1, 2).toIntOrNull() ?: 0

                        val inBoxValue = if (inDigit == 0) entryPanelModel.box.getOrNull(119) ?: 0 else entryPanelModel.box.getOrNull(inDigit + 110 - 1) ?: 0
                        val outBoxValue = if (outDigit == 0) entryPanelModel.box.getOrNull(109) ?: 0 else entryPanelModel.box.getOrNull(outDigit + 100 - 1) ?: 0

                        val inOutRate = client.in_out_rate
                        val tInOut = (inBoxValue + outBoxValue) * inOutRate

                        deductions += tInOut
                        // Patti is taken from what is left after the other deductions. Total 1000
                        // with pair_comissio 10 (100) and pair_rate 90 × box 5 (450), with no
                        // in/out, leaves 450; patti 10 then adds 45, and the net is 405.
                        val pattiAmount = ((total - deductions) * client.patti) / 100f
                        deductions += pattiAmount

                        val finalTotal = total - deductions
                        // Rows merge by client name alone, so one client's entries across all
                        // picked draws add into a single row. That row's total is stored as a
                        // string and parsed again on each addition.
                        val mergedRow = panelModelsSheet.find { it.clientName == entryPanelModel.clientName }
                        if (mergedRow != null) {
                            var t = mergedRow.total.toFloatOrNull() ?: 0f
                            t += finalTotal
                            mergedRow.total = t.toString()
                        } else {
                            // The first entry for a client starts a new row from copy(), with its
                            // total replaced by the net amount.
                            val newRow = entryPanelModel.copy()
                            newRow.total = finalTotal.toString()
                            panelModelsSheet.add(newRow)
                        }

                        grandTotal += finalTotal
                    }
                }
            }
            // A negative grand total shows in red, and zero or above in green; none of this runs
            // when no sheet is saved.
            if (grandTotal < 0) {
                tv_grand_total?.text = Html.fromHtml(
                    getString(R.string.Grand_Total) + " = <font color='red'><b>$grandTotal</b></font>",
                    Html.FROM_HTML_MODE_LEGACY
                )
            } else {
                tv_grand_total?.text = Html.fromHtml(
                    getString(R.string.Grand_Total) + " = <font color='#19633C'><b>$grandTotal</b></font>",
                    Html.FROM_HTML_MODE_LEGACY
                )
            }
            // The adapter gets the merged rows plus the whole client list.
            accountClientDrawAdapters = AccountClientDrawAdapters(this, panelModelsSheet, clientModels)
            recyclerView.adapter = accountClientDrawAdapters
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // The static field would otherwise keep this closed screen alive through its view.
        tv_grand_total = null
    }
}
