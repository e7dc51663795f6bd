/*
 * Shows one game's master sheet: sheet entries stored as JSON in shared preferences are filtered
 * to the current game and summed box by box into a 120-box grid, with a sum for each row of ten.
 * calculateAggregatedSheet rebuilds panelModel from the stored entries. applyCuttingLessDebba,
 * applyRound and applyAndarBahar rewrite panelModel in place, so their effects stack until the
 * next rebuild. The shown grid can then be exported as a #-separated code copied to the clipboard,
 * or shared as a JPEG snapshot of the container layout.
 */
package com.js.sheet

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.text.util.Linkify
import android.view.View
import android.widget.AdapterView
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.js.sheet.Adapters.ClientPanelAdapters
import com.js.sheet.Adapters.Round_Spiner_item
import com.js.sheet.Adapters.RowCountAdaptersForMasterPanel
import com.js.sheet.Model.ClientModel
import com.js.sheet.Model.EntryPanelModel
import java.io.File
import java.io.FileOutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class MasterPanelActivity : AppCompatActivity() {

    private lateinit var container: LinearLayout
    private lateinit var rowCountRecyclerView: RecyclerView
    private lateinit var clientSheetRecyclerView: RecyclerView


    private lateinit var tvAmount: EditText
    private lateinit var tvLessAmount: EditText
    private lateinit var tvDebbaAmount: EditText
    private lateinit var tvTotal: TextView
    private lateinit var tvGameName: TextView
    private lateinit var tvDate: TextView
    private lateinit var tvCreate: TextView
    private lateinit var tvCreateRound: TextView
    private lateinit var tvShareSheet: TextView
    private lateinit var tvGenerateSheet: TextView
    private lateinit var roundSpinner: Spinner
    private lateinit var checkAndarBahar: CheckBox
    private lateinit var checkCom: CheckBox
    private lateinit var checkPatti: CheckBox

    /**
     * Disabled boxes tvBox1..tvBox120 in id order, so position i shows box index i only when all
     * 120 ids exist.
     */
    private val editBoxList = ArrayList<EditText>()
    private var rowCountAdapters: RowCountAdaptersForMasterPanel? = null
    private var clientPanelAdapters: ClientPanelAdapters? = null

    private val panelModelsSheet = ArrayList<EntryPanelModel>()
    private val clientModels = ArrayList<ClientModel>()
    private val listCount = ArrayList<Int>()

    /**
     * Taken from the intent and may be null; it then matches only stored entries whose clientGame
     * is null, and the title falls back to "Game".
     */
    private var gameModel: ClientModel? = null
    /**
     * The sheet currently on screen. Every transform reads and replaces its box list and total,
     * and each aggregation replaces the whole object.
     */
    private var panelModel: EntryPanelModel = EntryPanelModel()
    /**
     * Spinner position used as an index into roundString, not the rounding step itself.
     */
    private var roundInt = 0

    private lateinit var msgShow: TextView
    private val roundString = arrayListOf("0", "5", "10", "25")

    /**
     * Order matters: views are bound before listeners and data, and clients are loaded before the
     * sheet because aggregation looks up each client's rates in clientModels.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        supportActionBar?.hide()
        setContentView(R.layout.activity_master_panel)

        gameModel = intent.getSerializableExtra("gameModel") as? ClientModel
        val passedPanel = intent.getSerializableExtra("panelModel") as? EntryPanelModel
        if (passedPanel != null) panelModel = passedPanel

        initViews()
        bindEditBoxes()
        setupRoundSpinner()
        setupListeners()
        loadClients()
        loadSheetData()
    }

    private fun initViews() {
        container = findViewById(R.id.container)
        rowCountRecyclerView = findViewById(R.id.RecyclerView1)
        clientSheetRecyclerView = findViewById(R.id.RecyclerView2)
        tvGameName = findViewById(R.id.tv_game_name)
        tvDate = findViewById(R.id.tv_date)
        tvTotal = findViewById(R.id.tv_total)
        tvAmount = findViewById(R.id.tv_amount)
        tvLessAmount = findViewById(R.id.tv_less_amount)
        tvDebbaAmount = findViewById(R.id.tv_debba_amount)
        tvCreate = findViewById(R.id.tv_create)
        tvCreateRound = findViewById(R.id.tv_create_round)
        tvShareSheet = findViewById(R.id.share_sheet)
        tvGenerateSheet = findViewById(R.id.generate_sheet)
        roundSpinner = findViewById(R.id.round_spinner)
        checkAndarBahar = findViewById(R.id.check_andar_bahar)
        checkCom = findViewById(R.id.check_com)
        checkPatti = findViewById(R.id.check_patti)
        msgShow = findViewById(R.id.msg_show)

        msgShow.text = "Please Download App From www.gridpad.example"
        Linkify.addLinks(msgShow, Linkify.WEB_URLS)

        tvGameName.text = gameModel?.name ?: "Game"
        tvDate.text = gameModel?.addDate ?: SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(Date())

        rowCountRecyclerView.layoutManager = LinearLayoutManager(this)
        clientSheetRecyclerView.layoutManager = LinearLayoutManager(this)
    }

    /**
     * Ids that resources cannot resolve give no view and are skipped, which would shift every
     * later box in editBoxList against its index in the model.
     */
    private fun bindEditBoxes() {
        editBoxList.clear()
        for (i in 1..120) {
            val resId = resources.getIdentifier("tvBox$i", "id", packageName)
            findViewById<EditText>(resId)?.let {
                it.isEnabled = false
                editBoxList.add(it)
            }
        }
    }

    private fun setupRoundSpinner() {
        roundSpinner.adapter = Round_Spiner_item(this, roundString)
        roundSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                roundInt = position
            }
            override fun onNothingSelected(parent: AdapterView<*>?) {}
        }
    }

    /**
     * Reads the "Clients" JSON list. When the key is absent the list stays empty, and aggregation
     * then applies no percentage cuts.
     */
    private fun loadClients() {
        clientModels.clear()
        val json = getSharedPreferences("Pref", MODE_PRIVATE).getString("Clients", null)
        if (json != null) {
            val type = object : TypeToken<List<ClientModel>>() {}.type
            clientModels.addAll(Gson().fromJson(json, type))
        }
    }

    private fun loadSheetData() {
        panelModelsSheet.clear()
        val sharedPref = getSharedPreferences("Pref", MODE_PRIVATE)
        val json = sharedPref.getString("Sheet", null)
        if (json != null) {
            val type = object : TypeToken<List<EntryPanelModel>>() {}.type
            val sheetList = Gson().fromJson<List<EntryPanelModel>>(json, type)
            for (ep in sheetList) {
                // An empty or null key on gameModel matches entries with any key2; otherwise both
                // name and key must match.
                if (ep.clientGame == gameModel?.name && (gameModel?.key.isNullOrEmpty() || ep.key2 == gameModel?.key)) {
                    panelModelsSheet.add(ep)
                }
            }
        }
        clientPanelAdapters = ClientPanelAdapters(this, panelModelsSheet)
        clientSheetRecyclerView.adapter = clientPanelAdapters
        calculateAggregatedSheet()
    }

    /**
     * For each entry checked in the adapter, every positive box value is reduced by the client's
     * pair_comissio percent and then by its patti percent, rounded, and added to that box's total.
     * For example, 200 with 10 and 5 becomes 180, then 171. The result replaces panelModel,
     * discarding any earlier cut or round edits. If applyAndarBahar's box is checked, that step is
     * then applied again.
     */
    fun calculateAggregatedSheet() {
        val totalData = ArrayList<Int>()
        for (i in 0 until 120) totalData.add(0)

        var grandTotal = 0
        var anyChecked = false

        val useCom = checkCom.isChecked
        val usePatti = checkPatti.isChecked

        for (i in panelModelsSheet.indices) {
            // When the adapter or its check_list has no slot for this row, the entry counts as
            // checked.
            val isClientChecked = clientPanelAdapters?.check_list?.getOrNull(i) ?: 1
            if (isClientChecked == 1) {
                anyChecked = true
                val ep = panelModelsSheet[i]
                
                // Find the client model for its percentage rates
                val originalClient = clientModels.find { it.name == ep.clientName }

                // Percentages are 0 when unchecked or when the client is not found
                val comPercent = if (useCom && originalClient != null) originalClient.pair_comissio else 0
                val pattiPercent = if (usePatti && originalClient != null) originalClient.patti else 0

                for (boxIdx in 0 until 120) {
                    // Entries with fewer than 120 boxes simply contribute nothing beyond their own
                    // length.
                    if (boxIdx >= ep.box.size) continue
                    var value = ep.box[boxIdx].toFloat()
                    if (value > 0) {
                        if (comPercent > 0) value -= (comPercent * value / 100f)
                        if (pattiPercent > 0) value -= (pattiPercent * value / 100f)
                        val finalValue = Math.round(value)
                        totalData[boxIdx] = totalData[boxIdx] + finalValue
                        grandTotal += finalValue
                    }
                }
            }
        }

        val date = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(Date())
        val gName = gameModel?.name ?: ""
        // With no entry checked the total shown is "0" and totalData stays all zeros.
        panelModel = EntryPanelModel("Nil", gName, date, date, if (anyChecked) grandTotal.toString() else "0", totalData)

        displayGridData(panelModel)
        if (checkAndarBahar.isChecked) applyAndarBahar()
    }

    /**
     * Zero and negative values show as empty boxes. Only the first editBoxList.size boxes are
     * drawn.
     */
    private fun displayGridData(model: EntryPanelModel) {
        for (i in editBoxList.indices) {
            if (i < model.box.size && model.box[i] > 0) {
                editBoxList[i].setText(model.box[i].toString())
            } else {
                editBoxList[i].setText("")
            }
        }
        tvTotal.text = model.total
        updateRowCount(model)
    }

    /**
     * Gives 12 sums of ten boxes each: rows 0 to 9 cover the main grid, and rows 10 and 11 cover
     * boxes 100-109 and 110-119.
     */
    private fun updateRowCount(model: EntryPanelModel) {
        listCount.clear()
        for (row in 0 until 12) {
            var s = 0
            for (col in 0 until 10) {
                val idx = row * 10 + col
                if (idx < model.box.size) s += model.box[idx]
            }
            listCount.add(s)
        }

        // The adapter keeps a reference to listCount, so the list is refilled in place and only
        // notified. Replacing the list object would leave the adapter showing stale sums.
        if (rowCountAdapters == null) {
            rowCountAdapters = RowCountAdaptersForMasterPanel(this, listCount)
            rowCountRecyclerView.adapter = rowCountAdapters
        } else {
            rowCountAdapters?.notifyDataSetChanged()
        }
    }

    private fun setupListeners() {
        tvCreate.setOnClickListener {
            val cut = tvAmount.text.toString().trim().toIntOrNull() ?: 0
            val less = tvLessAmount.text.toString().trim().toIntOrNull() ?: 0
            val debba = tvDebbaAmount.text.toString().trim().toIntOrNull() ?: 0

            // With all three fields empty or zero, the click resets the grid to a fresh
            // aggregation instead.
            if (cut == 0 && less == 0 && debba == 0) {
                calculateAggregatedSheet()
            } else {
                applyCuttingLessDebba(cut, less, debba)
            }
        }

        tvCreateRound.setOnClickListener {
            // Position 0 maps to "0", so choosing it and pressing the button rebuilds the
            // unrounded sheet.
            val roundVal = roundString[roundInt].toIntOrNull() ?: 0
            if (roundVal == 0) {
                calculateAggregatedSheet()
            } else {
                applyRound(roundVal)
            }
        }

        checkCom.setOnCheckedChangeListener { _, _ -> calculateAggregatedSheet() }
        checkPatti.setOnCheckedChangeListener { _, _ -> calculateAggregatedSheet() }

        // Unchecking cannot undo the in-place changes made by applyAndarBahar, so the sheet is
        // rebuilt from storage instead.
        checkAndarBahar.setOnCheckedChangeListener { _, isChecked ->
            if (isChecked) applyAndarBahar() else calculateAggregatedSheet()
        }

        // Reads the values shown in the boxes rather than panelModel. Each positive box yields
        // "pos=value#", where pos is its 1-based position. Positions 1-9 are zero-padded, 100
        // becomes "00", and 101-120 stay as three digits. For example, box 0 = 50 and box 99 = 20
        // give "01=50#00=20" once the trailing # is removed.
        tvGenerateSheet.setOnClickListener {
            var code = ""
            for (i in editBoxList.indices) {
                val valueStr = editBoxList[i].text.toString().trim()
                val valueInt = valueStr.toIntOrNull() ?: 0
                if (valueInt > 0) {
                    val pos = i + 1
                    val boxPos = when {
                        pos <= 9 -> "0$pos"
                        pos == 100 -> "00"
                        else -> pos.toString()
                    }
                    code = "$code$boxPos=$valueInt#"
                }
            }
            
            if (code.isNotEmpty()) {
                code = code.substring(0, code.length - 1)
                AlertDialog.Builder(this)
                    .setTitle("Generated Code")
                    .setMessage(code)
                    .setPositiveButton("Copy") { dialog, _ ->
                        val clipboard = getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
                        val clip = ClipData.newPlainText("Code", code)
                        clipboard.setPrimaryClip(clip)
                        Toast.makeText(this, "Code Copied", Toast.LENGTH_SHORT).show()
                        dialog.dismiss()
                    }
                    .setNegativeButton("Cancel") { dialog, _ -> dialog.dismiss() }
                    .show()
            } else {
                Toast.makeText(this, "No data to generate", Toast.LENGTH_SHORT).show()
            }
        }

        tvShareSheet.setOnClickListener {
            shareSheetImage()
        }
    }

    /**
     * Works on the current panelModel, so repeated clicks compound. For example, with cut 10, less
     * 20 and debba 12, a box of 25 becomes 15, then 15 - 3 = 12, then 0, because debba keeps only
     * values strictly above it.
     */
    private fun applyCuttingLessDebba(cut: Int, less: Int, debba: Int) {
        val data = ArrayList<Int>()
        // Assumes panelModel.box holds at least 120 values, which calculateAggregatedSheet always
        // produces.
        for (i in 0 until 120) data.add(panelModel.box[i])

        if (cut > 0) {
            for (i in 0 until 120) {
                data[i] = if (data[i] < cut) 0 else data[i] - cut
            }
        }

        if (less > 0) {
            for (i in 0 until 120) {
                val v = data[i]
                if (v > 0) {
                    // Integer division drops any fraction of the percentage amount.
                    val cutAmt = (v * less) / 100
                    data[i] = if (less > 100) cutAmt else v - cutAmt
                }
            }
        }

        if (debba > 0) {
            for (i in 0 until 120) {
                data[i] = if (data[i] > debba) data[i] else 0
            }
        }

        var total = 0
        for (v in data) total += v
        panelModel.total = total.toString()
        panelModel.box = data

        displayGridData(panelModel)
    }

    /**
     * Rounds each positive box to a multiple of n, going up only when the remainder is strictly
     * above n/2. With n = 5, 12 becomes 10 and 13 becomes 15. With n = 10, 15 has remainder 5,
     * which is not above 5, so it becomes 10.
     */
    private fun applyRound(n: Int) {
        val threshold = n.toFloat() / 2f
        val data = ArrayList<Int>()
        for (i in 0 until 120) {
            val v = panelModel.box[i]
            if (v > 0) {
                val remainder = v.toFloat() % n
                if (remainder == 0f) {
                    data.add(v)
                } else if (remainder > threshold) {
                    data.add(v / n * n + n)
                } else {
                    data.add(v / n * n)
                }
            } else {
                data.add(0)
            }
        }

        panelModel.box = data
        panelModel.total = data.sum().toString()

        displayGridData(panelModel)
    }

    /**
     * Boxes 100-119 are spread into the first 100 boxes and then set to zero, so running this
     * twice only spreads what has been added since.
     */
    private fun applyAndarBahar() {
        val data = ArrayList<Int>()
        for (i in 0 until 100) data.add(panelModel.box[i])

        // Boxes 100-109: add a tenth of the value to every tenth box, starting from its digit
        for (colIdx in 100 until 110) {
            val value = panelModel.box[colIdx]
            data.add(0)
            if (value > 0) {
                val divided = value / 10
                // This works out to colIdx - 100. For example, 103 gives row 3, so boxes 3, 13,
                // ..., 93 each receive value / 10, and any remainder of that division is lost.
                var row = (colIdx - 100 + 1) % 10
                if (row == 0) row = 10
                row -= 1
                for (boxIdx in row until 100 step 10) {
                    data[boxIdx] = data[boxIdx] + divided
                }
            }
        }

        // Boxes 110-119: add a tenth of the value to each box of its block of ten
        for (rowIdx in 110 until 120) {
            val value = panelModel.box[rowIdx]
            data.add(0)
            if (value > 0) {
                val divided = value / 10
                // Box 110 + k feeds boxes 10k to 10k+9. For example, 112 with value 55 adds 5 to
                // each of boxes 20-29.
                val rowStart = (rowIdx - 110) * 10
                for (boxIdx in rowStart until rowStart + 10) {
                    if (boxIdx < 100) {
                        data[boxIdx] = data[boxIdx] + divided
                    }
                }
            }
        }

        panelModel.box = data
        panelModel.total = data.sum().toString()

        displayGridData(panelModel)
    }

    /**
     * Takes a snapshot of the container through its drawing cache. The bitmap is copied before the
     * cache is disabled, because disabling it releases the cached bitmap.
     */
    private fun shareSheetImage() {
        container.isDrawingCacheEnabled = true
        container.buildDrawingCache()
        val bitmap = Bitmap.createBitmap(container.drawingCache)
        container.isDrawingCacheEnabled = false

        try {
            val cachePath = File(cacheDir, "images")
            cachePath.mkdirs()
            // Uses the same cache file name each time, so every share overwrites the previous
            // image.
            val stream = FileOutputStream(File(cachePath, "master_sheet.jpeg"))
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, stream)
            stream.close()

            val imagePath = File(cachePath, "master_sheet.jpeg")
            // Needs a FileProvider declared with this authority. Otherwise the call throws and the
            // catch below shows the error toast.
            val contentUri: Uri = FileProvider.getUriForFile(this, "${packageName}.fileprovider", imagePath)

            val shareIntent = Intent(Intent.ACTION_SEND)
            shareIntent.type = "image/jpeg"
            shareIntent.putExtra(Intent.EXTRA_STREAM, contentUri)
            // Lets the receiving app read the content URI without any file permission.
            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            startActivity(Intent.createChooser(shareIntent, "Share Sheet"))
        } catch (e: Exception) {
            Toast.makeText(this, "Error sharing sheet", Toast.LENGTH_SHORT).show()
        }
    }
}
