/*
 * Shows one client's account entries, taken from locally stored sheet data, with a grand total,
 * and can share the screen as an image. onCreate reads an EntryPanelModel and a list of
 * ClientModel items from the launching intent. It then loads stored clients and sheets from the
 * "Pref" SharedPreferences, keeps only the matching sheets and hands them to
 * OneAccountClientAdapters. setGrandTotal combines those entries with the adapter class's shared
 * sub_total_list and runs again whenever the list is scrolled near its end. The share menu item
 * draws the container into a bitmap, writes it as a JPEG to the cache and offers it through a
 * FileProvider URI.
 */
package com.js.sheet.Fragments

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.os.Bundle
import android.text.Html
import android.view.Menu
import android.view.MenuItem
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.content.FileProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.js.sheet.Adapters.OneAccountClientAdapters
import com.js.sheet.Model.ClientModel
import com.js.sheet.Model.EntryPanelModel
import com.js.sheet.R
import java.io.File
import java.io.IOException

class OneClientData_Activity : AppCompatActivity() {

    private lateinit var toolbar: Toolbar
    private lateinit var recyclerView: RecyclerView
    private lateinit var tvGrandTotal: TextView
    private lateinit var oneAccountClientAdapters: OneAccountClientAdapters
    private lateinit var clientEntryPanelModel: EntryPanelModel
    private lateinit var container:RelativeLayout
    /**
     * Filtered entries, shared with the adapter; setGrandTotal reads it by the same index as
     * sub_total_list.
     */
    private val panelModelsSheet: ArrayList<EntryPanelModel> = ArrayList()
    private val clientModels: ArrayList<ClientModel> = ArrayList()
    private var selectedClient: ClientModel? = null
    /**
     * Each item's name and key pair selects which sheets are shown.
     */
    private var declareDrawList: ArrayList<ClientModel> = ArrayList<ClientModel>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_one_client_data)

        toolbar = findViewById(R.id.toolbar)
        setSupportActionBar(toolbar)
        supportActionBar?.title = "Accounts - Details"
        toolbar.setNavigationOnClickListener { finish() }

        container=findViewById(R.id.container)
        recyclerView = findViewById(R.id.RecyclerView)
        tvGrandTotal = findViewById(R.id.grand_total)

        recyclerView.layoutManager = LinearLayoutManager(this)

        // Initialize the model
        clientEntryPanelModel = intent.getSerializableExtra("EntryPanelModel") as? EntryPanelModel
            ?: EntryPanelModel()  // provide a default if null

        // Retrieve the BUNDLE and ARRAYLIST safely
        val bundle = intent.getBundleExtra("BUNDLE")
        // If the bundle or list is absent or not an ArrayList, the list stays empty and
        // getSheetData keeps no sheets.
        declareDrawList = bundle?.getSerializable("ARRAYLIST") as? ArrayList<ClientModel>
            ?: ArrayList()  // safe default

        // Order matters: getClient needs clientEntryPanelModel, and getSheetData passes the
        // selectedClient found by getClient into the adapter.
        getClient()
        getSheetData()
        setGrandTotal()

        // Recalculate the grand total once the list is scrolled near its end
        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                val layoutManager = recyclerView.layoutManager as? LinearLayoutManager
                val totalItemCount = layoutManager?.itemCount ?: 0
                val lastVisibleItem = layoutManager?.findLastVisibleItemPosition() ?: 0

                // With 20 items and last visible position 15, 15 + 5 >= 20 recomputes the total;
                // at position 14 it does not.
                if (totalItemCount > 0 && lastVisibleItem + 5 >= totalItemCount) {
                    setGrandTotal()
                }
            }
        })
    }

    private fun getClient() {
        clientModels.clear()
        val pref = getSharedPreferences("Pref", MODE_PRIVATE)
        // With nothing stored, clientModels stays empty and selectedClient keeps its earlier
        // value, null on first use.
        val clientJson = pref.getString("Clients", null) ?: return

        val clients: ArrayList<ClientModel> =
            Gson().fromJson(clientJson, object : TypeToken<ArrayList<ClientModel>>() {}.type)

        clientModels.addAll(clients)

        // First client whose name equals the entry's clientName, or null if none does.
        selectedClient = clientModels.find { it.name == clientEntryPanelModel.clientName }
    }

    private fun getSheetData() {
        panelModelsSheet.clear()
        val pref = getSharedPreferences("Pref", MODE_PRIVATE)
        val sheetJson = pref.getString("Sheet", null) ?: return

        val sheets: ArrayList<EntryPanelModel> =
            Gson().fromJson(sheetJson, object : TypeToken<ArrayList<EntryPanelModel>>() {}.type)

        // A sheet is kept when its clientGame and key2 match one selected item and its clientName
        // matches the entry; a sheet matching two selected items is added twice.
        for (sheet in sheets) {
            for (selected in declareDrawList) {
                if (sheet.clientGame == selected.name &&
                    sheet.clientName == clientEntryPanelModel.clientName &&
                    sheet.key2 == selected.key
                ) {
                    panelModelsSheet.add(sheet)
                }
            }
        }

        oneAccountClientAdapters = OneAccountClientAdapters(this, panelModelsSheet, selectedClient)
        recyclerView.adapter = oneAccountClientAdapters
    }
    fun setGrandTotal() {
        var g_total = 0f
        var grand_entry_total = 0f

        // The loop runs over sub_total_list, so entries past its length add nothing to
        // grand_entry_total. A total that does not parse as an Int, such as "12.5", counts as 0.
        for (i in OneAccountClientAdapters.sub_total_list.indices) {
            val subTotal = OneAccountClientAdapters.sub_total_list[i]

            g_total += subTotal

            if (i < panelModelsSheet.size) {
                grand_entry_total += panelModelsSheet[i].total.toIntOrNull()?: 0
            }
        }

        // For entry totals 120 + 80 and subtotals 30 + 50, this gives 200 - 80 = 120.
        val grand_final_total = grand_entry_total - g_total

        // A negative result is shown in red; zero or positive in green.
        val finalText = if (grand_final_total < 0) {
            "${getString(R.string.Final_Grand_Amount)} : ( $grand_entry_total - $g_total ) = <font color='red'> <b> $grand_final_total </b></font>"
        } else {
            "${getString(R.string.Final_Grand_Amount)} : ( $grand_entry_total - $g_total ) = <font color='#19633C'> <b> $grand_final_total </b></font>"
        }

        tvGrandTotal.text = Html.fromHtml(finalText, Html.FROM_HTML_MODE_LEGACY)
    }


    private fun getScreenBitmap(): Bitmap {
        // The bitmap uses the container's current laid-out width and height.
        val bitmap = Bitmap.createBitmap(container.width, container.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        // White is painted first so transparent areas come out white in the JPEG, which has no
        // alpha.
        canvas.drawColor(Color.WHITE)
        container.draw(canvas)
        return bitmap
    }

    private fun shareReportBitmap(bitmap: Bitmap) {
        val imgFolder = File(cacheDir, "images")
        imgFolder.mkdirs()
        // The same file name is reused, so each share overwrites the previous image.
        val file = File(imgFolder, "account_report.jpeg")

        try {
            file.outputStream().use { out ->
                bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out)
                out.flush()
            }

            // The authority must match a FileProvider declared for the app, and the file must lie
            // in a path it exposes.
            val uri = FileProvider.getUriForFile(applicationContext, "$packageName.fileprovider", file)

            val shareIntent = Intent(Intent.ACTION_SEND).apply {
                type = "image/jpeg"
                putExtra(Intent.EXTRA_STREAM, uri)
                // Lets the receiving app read the content URI without storage permission.
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }

            startActivity(Intent.createChooser(shareIntent, "Share Account Report"))

        } catch (e: IOException) {
            e.printStackTrace()
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.share, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.action_share -> {
                shareReportBitmap(getScreenBitmap())
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }


}
