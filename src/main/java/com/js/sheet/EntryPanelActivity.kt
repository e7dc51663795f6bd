/*
 * Collects amounts for one client across 120 numbered boxes of a game sheet, then merges that
 * sheet into a JSON list kept in SharedPreferences. Every entry route ends in applyBoxValue, which
 * adds to a box, or in Update_On_Edit, which replaces a box value from its own field. The routes
 * are the box and amount fields, the andar and bahar grids, the laddi and multi-text dialogs, and
 * camera text recognition. Both methods keep panelModel's boxes and total, the row sums and the
 * entry log repeatListForSave in step. onCreate must run initViews before setupAdapters, because
 * initPanel writes to the bound views and box fields. saveCurrentSheet merges the sheet into
 * storage, reloads the saved list and resets the panel.
 */
package com.js.sheet

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.print.PrintAttributes
import android.print.PrintManager
import android.provider.MediaStore
import android.text.Editable
import android.text.InputFilter
import android.text.InputType
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.AdapterView
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.text.TextRecognition
import com.google.mlkit.vision.text.latin.TextRecognizerOptions
import com.js.sheet.Adapters.AllClientAdapterForEntryPanel
import com.js.sheet.Adapters.Andar_EntryPanel_Adapter
import com.js.sheet.Adapters.Bahar_EntryPanel_Adapter
import com.js.sheet.Adapters.ClientPanelAdapters
import com.js.sheet.Adapters.RepeatListAdapter
import com.js.sheet.Model.ClientModel
import com.js.sheet.Model.EntryPanelModel

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.regex.Pattern

/**
 * Holds one in-progress sheet at a time in panelModel; most entry routes refuse to add anything
 * until selectedClient is non-empty.
 */
class EntryPanelActivity : AppCompatActivity() {

    private lateinit var tvAddClient: TextView
    private lateinit var tvAmount: EditText
    private lateinit var tvEnter: TextView
    private lateinit var tvCancelSheet: TextView
    private lateinit var tvEntry: EditText
    private lateinit var tvRepeat: TextView
    private lateinit var tvLastEntry: TextView
    private lateinit var tvScanQr: TextView
    private lateinit var tvMultiText: TextView
    private lateinit var tvTotal: TextView
    private lateinit var tvDelSheet: TextView
    private lateinit var tvSaveSheet: TextView
    private lateinit var tvLaddi: TextView
    private lateinit var tvMainSheet: TextView
    private lateinit var spinner: Spinner
    private lateinit var llClient: LinearLayout
    private var rowCountRecyclerView: RecyclerView? = null
    private var clientSheetRecyclerView: RecyclerView? = null
    private var recyclerViewAndar: RecyclerView? = null
    private var recyclerViewBahar: RecyclerView? = null
    private lateinit var tvRowClientName: TextView
    private lateinit var tvRowClientAmount: TextView

    /**
     * The two request codes tell the camera-permission result apart from the photo-capture result.
     */
    private val CAMERA_REQ_CODE = 1001
    private val CAMERA_PERMISSION_CODE = 1002

    /**
     * Index into clientModels; 0 is the placeholder row that loadClients puts first, so 0 means no
     * client is chosen.
     */
    var clientPosition = 0
    var rowCountAdapters: RowCountAdapters? = null
    var clientPanelAdapters: ClientPanelAdapters? = null
    var andarEntryPanelAdapter: Andar_EntryPanel_Adapter? = null
    var baharEntryPanelAdapter: Bahar_EntryPanel_Adapter? = null
    var clientAdapter: AllClientAdapterForEntryPanel? = null

    /**
     * An empty string means no client; the save, enter, scan, multi-text and laddi handlers check
     * it before adding entries.
     */
    var selectedClient: String = ""
    var gameModel: ClientModel? = null
    var selectedClientModel: ClientModel? = null
    /**
     * Box index i is box number i + 1, and index 99 is shown as 100. Indices 100 to 109 take the
     * bahar grid and 110 to 119 the andar grid. initPanel replaces this object rather than zeroing
     * it.
     */
    var panelModel = EntryPanelModel()

    /**
     * Saved sheets for the current game and key, in the order shown by clientPanelAdapters;
     * deleteSelectedSheets matches the adapter's check_list to these positions.
     */
    val panelModelsSheet = ArrayList<EntryPanelModel>()
    /**
     * Log of entries since the last reset: applyBoxValue adds one record per addition with the
     * added amount, and Update_On_Edit swaps every record of a box for one holding its edited
     * value.
     */
    val repeatListForSave = ArrayList<EntryPanelModel>()
    /**
     * Copy of the entries taken at save time, kept in memory only, for the last-entry dialog and
     * its re-print.
     */
    private val lastSavedBatch = ArrayList<EntryPanelModel>()
    private var lastSavedClientName: String = ""
    private var lastSavedTime: String = ""
    /**
     * Holds the receipt WebView while its page loads, and is cleared once printing starts.
     */
    private var printWebView: WebView? = null

    val clientModels = ArrayList<ClientModel>()
    /**
     * The box fields found by bindEditBoxes, in id order from tvBox1 upward.
     */
    val editBoxList = ArrayList<EditText>()
    /**
     * Grid labels 1 to 9 then 0, one per column of the ten-column andar and bahar grids.
     */
    val abList = ArrayList<Int>()
    /**
     * Twelve row sums of ten boxes each; RowCountAdapters holds this same list, so updateRowCount
     * refills it in place and then notifies.
     */
    val listCount = ArrayList<Int>()

    /**
     * gameModel is read before setupAdapters because loadSheetData filters saved sheets by its
     * name and key; listeners are attached last, once adapters and lists exist.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        this.supportActionBar?.hide()
        setContentView(R.layout.activity_entry_panel)
        // as? yields null when the extra is missing or of another type; game name and key then
        // fall back to empty strings when entries are stamped.
        gameModel = intent.getSerializableExtra("gameModel") as? ClientModel
        initViews()
        setupAdapters()
        setupListeners()
    }

    private fun initViews() {
        rowCountRecyclerView = findViewById(R.id.RecyclerView1)
        clientSheetRecyclerView = findViewById(R.id.RecyclerView2)
        recyclerViewAndar = findViewById(R.id.getRecyclerView_andar_EntryPanel)
        recyclerViewBahar = findViewById(R.id.getRecyclerView_bahar_EntryPanel)

        tvAddClient = findViewById(R.id.tv_add_client)
        tvAmount = findViewById(R.id.tv_amount)
        tvEnter = findViewById(R.id.tv_enter)
        tvCancelSheet = findViewById(R.id.tv_cancel_shaeet)
        tvEntry = findViewById(R.id.tv_entry)
        tvRepeat = findViewById(R.id.tv_enter_panel)
        tvLastEntry = findViewById(R.id.tv_last_entry)
        tvScanQr = findViewById(R.id.tv_scan_qr)
        tvMultiText = findViewById(R.id.tv_multi_text)
        tvTotal = findViewById(R.id.tv_total)
        tvDelSheet = findViewById(R.id.tv_delete_shaeet)
        tvSaveSheet = findViewById(R.id.tv_save_shaeet)
        tvLaddi = findViewById(R.id.tv_laddi)
        tvMainSheet = findViewById(R.id.tv_main_sheet)
        spinner = findViewById(R.id.spinner)
        llClient = findViewById(R.id.ll_client)
        tvRowClientName = findViewById(R.id.name)
        tvRowClientAmount = findViewById(R.id.amount)

        // The signed flag allows negative amounts, which subtract from a box and from the total.
        tvAmount.inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_SIGNED

        // Ten columns match the ten labels in abList, so each grid shows one row.
        recyclerViewAndar?.layoutManager = GridLayoutManager(this, 10)
        recyclerViewBahar?.layoutManager = GridLayoutManager(this, 10)
        rowCountRecyclerView?.layoutManager = LinearLayoutManager(this)
        clientSheetRecyclerView?.layoutManager = LinearLayoutManager(this)

        bindEditBoxes()
    }

    /**
     * Finds fields by resource name; a name with no matching view is skipped. Typing in a field
     * replaces that box's value through Update_On_Edit, and it does not add to it.
     */
    private fun bindEditBoxes() {
        editBoxList.clear()
        for (i in 1..120) {
            val resId = resources.getIdentifier("tvBox$i", "id", packageName)
            val et = findViewById<EditText>(resId)
            if (et != null) {
                et.inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_SIGNED
                editBoxList.add(et)
                val pos = i - 1
                et.addTextChangedListener(object : TextWatcher {
                    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
                    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
                    override fun afterTextChanged(s: Editable?) {
                        // Also fires when applyBoxValue or initPanel set the text; Update_On_Edit
                        // then finds the value unchanged and returns, so nothing is counted twice.
                        Update_On_Edit(pos, s.toString(), "")
                    }
                })
                // Next and Done step focus to the following box; the listener returns true for
                // every action, so the keyboard's default handling never runs.
                et.setOnEditorActionListener { _, actionId, _ ->
                    when (actionId) {
                        EditorInfo.IME_ACTION_NEXT, EditorInfo.IME_ACTION_DONE -> Update_Cursor(pos)
                    }
                    true
                }
            }
        }
    }

    /**
     * initPanel must come first, since loadSheetData and the listeners expect a panelModel and a
     * row-count adapter to exist.
     */
    private fun setupAdapters() {
        abList.clear()
        for (i in 1 until 10) abList.add(i)
        abList.add(0)

        andarEntryPanelAdapter = Andar_EntryPanel_Adapter(this, abList)
        recyclerViewAndar?.adapter = andarEntryPanelAdapter
        baharEntryPanelAdapter = Bahar_EntryPanel_Adapter(this, abList)
        recyclerViewBahar?.adapter = baharEntryPanelAdapter

        initPanel()
        loadClients()
        loadSheetData()
    }

    /**
     * Moves focus to the to-field when the from-value is complete; the rule is explained in
     * onTextChanged.
     */
    private inner class LaddiFromWatcher(private val nextFocus: EditText?) : TextWatcher {
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            if (s != null && s.isNotEmpty()) {
                val value = s.toString().toIntOrNull() ?: 0
                // Focus moves on once no further digit keeps the value within 1 to 100: "25"
                // jumps, "2" and "10" wait for another digit. The value 0 stays in the field, and
                // "00" does not jump either.
                if (value in 11..100) nextFocus?.requestFocus()
            }
        }
        override fun afterTextChanged(s: Editable?) {}
    }

    /**
     * Same focus rule as LaddiFromWatcher, moving on to the amount field.
     */
    private inner class LaddiToWatcher(private val nextFocus: EditText?) : TextWatcher {
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            if (s != null && s.isNotEmpty()) {
                val value = s.toString().toIntOrNull() ?: 0
                if (value in 11..100) nextFocus?.requestFocus()
            }
        }
        override fun afterTextChanged(s: Editable?) {}
    }

    /**
     * Eight characters is the LengthFilter cap that inputLaddiDialog sets, so focus moves to the
     * second digit field when the first is full.
     */
    private inner class LaddiTv1Watcher(private val nextFocus: EditText?) : TextWatcher {
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            if (s != null && s.length == 8) nextFocus?.requestFocus()
        }
        override fun afterTextChanged(s: Editable?) {}
    }

    /**
     * Spinner selection already sets selectedClient, so entries can be made before Add Client is
     * pressed; that button only locks the choice.
     */
    private fun setupListeners() {
        spinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                // Position 0 is the placeholder, and the size check guards against a position past
                // the loaded clients.
                if (position > 0 && position < clientModels.size) {
                    clientPosition = position
                    selectedClient = clientModels[position].name
                    selectedClientModel = clientModels[position]
                    panelModel.clientName = selectedClient
                    view?.findViewById<TextView>(R.id.text)?.setTextColor(ContextCompat.getColor(this@EntryPanelActivity, R.color.red))
                } else {
                    // Also runs after save and cancel call setSelection(0), which puts "Nil" back
                    // as the panel's client name.
                    clientPosition = 0
                    selectedClient = ""
                    selectedClientModel = null
                    panelModel.clientName = "Nil"
                }
            }
            override fun onNothingSelected(parent: AdapterView<*>?) {}
        }

        // Locking disables both the spinner and this button; only save and cancel enable them
        // again.
        tvAddClient.setOnClickListener {
            if (clientPosition > 0) {
                selectedClient = clientModels[clientPosition].name
                selectedClientModel = clientModels[clientPosition]
                panelModel.clientName = selectedClient
                tvAddClient.isEnabled = false
                spinner.isEnabled = false
                Toast.makeText(this, getString(R.string.Client_Selected), Toast.LENGTH_SHORT).show()
            } else {
                Toast.makeText(this, getString(R.string.first_select_client), Toast.LENGTH_SHORT).show()
            }
        }

        // Done, Next or a hardware Enter key-down in the box field moves to the amount field
        // without entering anything.
        tvEntry.setOnEditorActionListener { _, actionId, event ->
            if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_NEXT || (event != null && event.keyCode == KeyEvent.KEYCODE_ENTER && event.action == KeyEvent.ACTION_DOWN)) {
                tvAmount.requestFocus()
                true
            } else false
        }

        tvEnter.setOnClickListener { handleEnterAction() }

        // The same keys in the amount field submit the entry.
        tvAmount.setOnEditorActionListener { _, actionId, event ->
            if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_NEXT || (event != null && event.keyCode == KeyEvent.KEYCODE_ENTER && event.action == KeyEvent.ACTION_DOWN)) {
                handleEnterAction()
                true
            } else false
        }

        // A sheet is saved only with a client and at least one non-zero box; a sheet whose boxes
        // cancel to a zero total still counts.
        tvSaveSheet.setOnClickListener {
            if (selectedClient.isEmpty()) {
                Toast.makeText(this, getString(R.string.Select_Client_First), Toast.LENGTH_SHORT).show()
            } else {
                val hasEntry = panelModel.box.any { it != 0 }
                if (hasEntry) {
                    panelModel.clientName = selectedClient
                    panelModel.clientGame = gameModel?.name ?: ""
                    panelModel.key2 = gameModel?.key ?: ""
                    saveCurrentSheet()
                    spinner.isEnabled = true
                    tvAddClient.isEnabled = true
                    spinner.setSelection(0)
                    selectedClient = ""
                    selectedClientModel = null
                } else {
                    Toast.makeText(this, getString(R.string.First_enter_data), Toast.LENGTH_SHORT).show()
                }
            }
        }

        // Discards the in-progress sheet and its entry log without writing to storage.
        tvCancelSheet.setOnClickListener {
            AlertDialog.Builder(this).setTitle(getString(R.string.Cancel_Sheet)).setMessage(getString(R.string.cancel_cheet_cnfrm))
                .setPositiveButton(R.string.Yes) { d, _ ->
                    initPanel()
                    spinner.isEnabled = true
                    tvAddClient.isEnabled = true
                    spinner.setSelection(0)
                    selectedClient = ""
                    selectedClientModel = null
                    d.dismiss()
                }.setNegativeButton(getString(R.string.No)) { d, _ -> d.dismiss() }.show()
        }

        tvDelSheet.setOnClickListener { deleteSelectedSheets() }

        // Passes the current, unsaved panel to MasterPanelActivity together with the game.
        tvMainSheet.setOnClickListener {
            val intent = Intent(this, MasterPanelActivity::class.java).apply {
                putExtra("panelModel", panelModel)
                putExtra("gameModel", gameModel)
                putExtra("game", gameModel?.name ?: "")
            }
            startActivity(intent)
        }

        tvRepeat.setOnClickListener { showRepeatDialog() }
        tvLastEntry.setOnClickListener { showLastEntryDialog() }
        tvLaddi.setOnClickListener { inputLaddiDialog() }
        tvMultiText.setOnClickListener { showMultiTextDialog() }
        tvScanQr.setOnClickListener {
            if (selectedClient.isEmpty()) {
                Toast.makeText(this, getString(R.string.Select_Client_First), Toast.LENGTH_SHORT).show()
            } else {
                checkCameraPermissionAndOpen()
            }
        }
    }

    /**
     * When permission is missing, the camera opens later from onRequestPermissionsResult instead
     * of here.
     */
    private fun checkCameraPermissionAndOpen() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.CAMERA), CAMERA_PERMISSION_CODE)
        } else openCameraForScan()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == CAMERA_PERMISSION_CODE) {
            // grantResults can be empty when the request is interrupted, so it is checked before
            // indexing.
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) openCameraForScan()
            else Toast.makeText(this, "Camera permission is required to scan text", Toast.LENGTH_SHORT).show()
        }
    }

    private fun openCameraForScan() {
        // With no output location given, the capture app returns only a small thumbnail bitmap
        // under the "data" extra.
        val cameraIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        if (cameraIntent.resolveActivity(packageManager) != null) startActivityForResult(cameraIntent, CAMERA_REQ_CODE)
        else Toast.makeText(this, "No camera app found", Toast.LENGTH_SHORT).show()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == CAMERA_REQ_CODE && resultCode == RESULT_OK) {
            // A missing or non-bitmap result is ignored without a message.
            val photo = data?.extras?.get("data") as? Bitmap
            if (photo != null) processScannedImage(photo)
        }
    }

    /**
     * Text recognition runs asynchronously; the recognizer is closed on completion, whether it
     * succeeded or failed.
     */
    private fun processScannedImage(bitmap: Bitmap) {
        val image = InputImage.fromBitmap(bitmap, 0)
        val recognizer = TextRecognition.getClient(TextRecognizerOptions.DEFAULT_OPTIONS)
        recognizer.process(image).addOnSuccessListener { visionText ->
            val scannedText = visionText.text.trim().lowercase()
            // The text was lowercased so that "X" and "RS" match the lowercase delimiter list;
            // after that it goes through the same line joining as the multi-text dialog.
            if (scannedText.isNotEmpty()) {
                val normalizedText = scannedText.replace("\r\n", "\n").replace("\r", "\n")
                val lines = normalizedText.split("\n")
                val codeList = ArrayList<String>()
                var accumulator = ""
                // This list only decides whether a line holds a complete command;
                // parseAndPutCodeWithPalat does the actual splitting.
                val delimiters = listOf("=", "/", "+", "$", "&", "*", "x", "#", "rs", "intu", "into", "-")

                for (line in lines) {
                    val item = line.trim()
                    if (item.isNotEmpty()) {
                        val hasDelimiter = delimiters.any { item.contains(it) } || (item.contains("(") && item.contains(")"))
                        if (hasDelimiter) {
                            // Lines without a delimiter are glued onto the next delimited line:
                            // "12 34" then "=50" becomes "12 34=50". Text left in the accumulator
                            // after the last line is dropped.
                            if (accumulator.isEmpty()) codeList.add(item) else { codeList.add(accumulator + item); accumulator = "" }
                        } else accumulator += item
                    }
                }
                // Scanned commands never get palat pairs added.
                for (command in codeList) parseAndPutCodeWithPalat(command, false, "")
                Toast.makeText(this, "Scanned & Added Successfully", Toast.LENGTH_SHORT).show()
            } else Toast.makeText(this, "No readable text found", Toast.LENGTH_SHORT).show()
        }.addOnFailureListener { e ->
            Toast.makeText(this, "Scan Failed: ${e.message}", Toast.LENGTH_SHORT).show()
        }.addOnCompleteListener { recognizer.close() }
    }

    /**
     * Order matters: client check, amount check, then selected andar and bahar cells, and only
     * when none are selected does the box text get parsed.
     */
    private fun handleEnterAction() {
        if (selectedClient.isEmpty()) {
            Toast.makeText(this, getString(R.string.Select_Client_First), Toast.LENGTH_SHORT).show()
            return
        }
        val strBox = tvEntry.text.toString().trim()
        val amtText = tvAmount.text.toString().trim()
        if (amtText.isEmpty()) {
            tvAmount.error = "Amount Required"
            tvAmount.requestFocus()
            return
        }
        // A non-numeric amount such as "-" becomes 0 and goes down the bracket-amount path.
        val amt = amtText.toIntOrNull() ?: 0
        var abApplied = false

        if (amt != 0) {
            // Cells whose row_total view is tagged "c" are taken as selected. Andar label d goes
            // to index 110 + d − 1, and 0 to 119: label 3 gives 112.
            recyclerViewAndar?.let { rv ->
                for (i in 0 until rv.childCount) {
                    val view = rv.getChildAt(i).findViewById<TextView>(R.id.row_total)
                    if (view != null && view.tag == "c") {
                        val intValue = view.text.toString().toIntOrNull() ?: 0
                        val i = if (intValue == 0) 119 else (intValue + 110 - 1)
                        applyBoxValue(i, amt)
                        abApplied = true
                    }
                }
            }
            // Bahar uses the same mapping from 100: label 1 gives 100, and 0 gives 109.
            recyclerViewBahar?.let { rv ->
                for (i in 0 until rv.childCount) {
                    val view = rv.getChildAt(i).findViewById<TextView>(R.id.row_total)
                    if (view != null && view.tag == "c") {
                        val intValue = view.text.toString().toIntOrNull() ?: 0
                        val i = if (intValue == 0) 109 else (intValue + 100 - 1)
                        applyBoxValue(i, amt)
                        abApplied = true
                    }
                }
            }
        }

        // Fresh adapters replace the bound ones so the grids are rebuilt from abList. Any
        // box-number text is left in the field and not applied.
        if (abApplied) {
            andarEntryPanelAdapter = Andar_EntryPanel_Adapter(this, abList)
            recyclerViewAndar?.adapter = andarEntryPanelAdapter
            baharEntryPanelAdapter = Bahar_EntryPanel_Adapter(this, abList)
            recyclerViewBahar?.adapter = baharEntryPanelAdapter
            tvAmount.setText("")
            tvEntry.requestFocus()
            return
        }

        // Reached only when no grid cell was applied.
        if (strBox.isEmpty()) {
            tvEntry.error = "Enter Box No"
            tvEntry.requestFocus()
            return
        }

        // With amount 0, each bracket carries its own amount: "12 34(50) 56(20)" calls
        // Put_Value("12 34", "50") and Put_Value("56", "20"). Brackets that match no group add
        // nothing and leave the fields as they are.
        if (amt == 0) {
            if (strBox.contains("(") && strBox.contains(")")) {
                var matched = false
                val pattern = Pattern.compile("([0-9\\-\\.\\,\\s]+)\\(([0-9]+)\\)")
                val matcher = pattern.matcher(strBox)
                while (matcher.find()) {
                    matched = true
                    val boxes = (matcher.group(1) ?: "").trim()
                    val bracketAmt = (matcher.group(2) ?: "").trim()
                    if (boxes.isNotEmpty() && bracketAmt.isNotEmpty()) Put_Value(boxes, bracketAmt)
                }
                if (matched) {
                    tvEntry.setText("")
                    tvAmount.setText("")
                    tvEntry.requestFocus()
                    return
                }
            } else {
                Toast.makeText(this, "Amount 0 hai aur brackets me bhi amount nahi mili!", Toast.LENGTH_SHORT).show()
                tvAmount.requestFocus()
                return
            }
        } else {
            // With a typed amount the bracketed numbers are ignored, and the typed amount goes to
            // every group's boxes.
            if (strBox.contains("(") && strBox.contains(")")) {
                var matched = false
                val pattern = Pattern.compile("([0-9\\-\\.\\,\\s]+)\\([0-9]+\\)")
                val matcher = pattern.matcher(strBox)
                while (matcher.find()) {
                    matched = true
                    val boxes = (matcher.group(1) ?: "").trim()
                    if (boxes.isNotEmpty()) Put_Value(boxes, amtText)
                }
                if (matched) {
                    tvEntry.setText("")
                    tvAmount.setText("")
                    tvEntry.requestFocus()
                    return
                }
            }
            // Plain box text with no bracket group falls through to a single Put_Value call.
            Put_Value(strBox, amtText)
        }
    }

    /**
     * Returns without clearing the fields when the amount does not parse or is 0.
     */
    fun Put_Value(strBox: String, amountText: String) {
        val amount = amountText.toIntOrNull() ?: return
        if (amount == 0 || strBox.isEmpty()) return
        // Separators are stripped, so "12.34", "12,34", "12 34" and "12-34" all become "1234".
        val clean = strBox.replace(".", "").replace(",", "").replace(" ", "").replace("-", "")

        // Even length reads two-digit pairs: "1234" gives boxes 12 and 34, "0700" gives 7 and 100.
        // A pair that is not a number is skipped.
        if (clean.length % 2 == 0) {
            for (i in 0 until clean.length step 2) {
                val pair = clean.substring(i, i + 2).toIntOrNull() ?: continue
                val idx = if (pair == 0) 99 else pair - 1
                applyBoxValue(idx, amount)
            }
        } else {
            // Odd length is one number from 1 to 120: "5" is box 5 and "105" is index 104, in the
            // bahar range. "123" adds nothing, yet the fields are still cleared.
            val single = clean.toIntOrNull()
            if (single != null && single in 1..120) {
                applyBoxValue(if (single == 100) 99 else single - 1, amount)
            }
        }
        tvEntry.setText("")
        tvAmount.setText("")
        tvEntry.requestFocus()
    }

    private fun applyBoxValue(idx: Int, amount: Int) {
        // An index outside the box list is ignored silently, so callers need no range checks of
        // their own.
        if (idx in 0 until panelModel.box.size) {
            panelModel.box[idx] += amount
            val curTotal = (panelModel.total.toIntOrNull() ?: 0) + amount
            panelModel.total = curTotal.toString()
            panelModel.clientName = selectedClient
            panelModel.clientGame = gameModel?.name ?: ""
            panelModel.key2 = gameModel?.key ?: ""

            // The box is updated before setText, so the field's watcher sees an unchanged value
            // and returns.
            if (idx < editBoxList.size) editBoxList[idx].setText(panelModel.box[idx].toString())
            tvTotal.text = panelModel.total
            updateRowCount()

            val displayBoxNo = if (idx == 99) 100 else idx + 1
            // Logs the amount of this one addition rather than the box's new total, so two
            // additions of 10 to box 5 give two records.
            val newEntry = EntryPanelModel(selectedClient, gameModel?.name ?: "", "", displayBoxNo, amount)
            repeatListForSave.add(newEntry)
        }
    }

    /**
     * Replaces the box value and moves the total by the difference: if box 12 holds 50 and the
     * field becomes 80, the total rises by 30.
     */
    fun Update_On_Edit(position: Int, valueStr: String, pre: String) {
        if (position >= panelModel.box.size) return
        // Empty or non-numeric text counts as 0, so clearing a field removes its amount from the
        // total.
        val v = valueStr.toIntOrNull() ?: 0
        val old = panelModel.box[position]
        // This early return also swallows the echo of setText from applyBoxValue and initPanel.
        if (old == v) return
        panelModel.box[position] = v
        val currentTotal = (panelModel.total.toIntOrNull() ?: 0)
        panelModel.total = (currentTotal - old + v).toString()
        if (selectedClient.isNotEmpty()) panelModel.clientName = selectedClient
        panelModel.clientGame = gameModel?.name ?: ""
        panelModel.key2 = gameModel?.key ?: ""
        tvTotal.text = panelModel.total
        updateRowCount()

        val displayBoxNo = if (position == 99) 100 else position + 1
        // All log records for this box give way to one record of the new value, or to none when
        // the value is 0, so repeat and save show the edited figure.
        repeatListForSave.removeAll { it.box_No == displayBoxNo }
        if (v != 0) repeatListForSave.add(EntryPanelModel(if (selectedClient.isEmpty()) "Nil" else selectedClient, gameModel?.name ?: "", "", displayBoxNo, v))
    }

    /**
     * After the last field, focus returns to the box-number entry.
     */
    fun Update_Cursor(position: Int) {
        if (position < editBoxList.size - 1) editBoxList[position + 1].requestFocus()
        else tvEntry.requestFocus()
    }

    /**
     * Row r sums box indices r·10 to r·10 + 9. Row 10 is the bahar boxes and row 11 the andar
     * boxes.
     */
    private fun updateRowCount() {
        listCount.clear()
        for (row in 0 until 12) {
            var sum = 0
            for (col in 0 until 10) {
                val idx = row * 10 + col
                if (idx < panelModel.box.size) sum += panelModel.box[idx]
            }
            listCount.add(sum)
        }
        rowCountAdapters?.notifyDataSetChanged()
    }

    private fun initPanel() {
        listCount.clear()
        repeatListForSave.clear()
        // Today's date in yyyy-MM-dd form, taken from the device clock and locale.
        val currentDate = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(Date())
        val integers = ArrayList<Int>()
        for (i in 0 until 120) {
            integers.add(0)
            // One row sum is added for every tenth box, giving 12 zeros for 120 boxes.
            if (i % 10 == 0) listCount.add(0)
        }

        // panelModel is replaced before the fields are cleared, so their watchers compare empty
        // text with boxes that are already 0 and log nothing.
        panelModel = EntryPanelModel("Nil", "Nil", currentDate, currentDate, "0", integers)
        tvTotal.text = panelModel.total
        rowCountAdapters = RowCountAdapters(this, listCount)
        rowCountRecyclerView?.adapter = rowCountAdapters
        tvEntry.setText("")
        tvAmount.setText("")
        // Clearing the box fields runs through their watchers, which then change nothing.
        for (et in editBoxList) et.setText("")
    }

    /**
     * The placeholder is added first so spinner positions index clientModels directly.
     */
    private fun loadClients() {
        clientModels.clear()
        clientModels.add(ClientModel(getString(R.string.Select_Client), "Nil", "Nil"))
        val pref = getSharedPreferences("Pref", MODE_PRIVATE)
        val res = pref.getString("Clients", null)
        res?.let {
            // Clients are read as a Gson-encoded list from the "Clients" key of the "Pref" store.
            val list = Gson().fromJson<ArrayList<ClientModel>>(it, object : TypeToken<ArrayList<ClientModel>>() {}.type)
            clientModels.addAll(list)
        }
        clientAdapter = AllClientAdapterForEntryPanel(this, clientModels)
        spinner.adapter = clientAdapter
    }

    private fun loadSheetData() {
        panelModelsSheet.clear()
        val pref = getSharedPreferences("Pref", MODE_PRIVATE)
        val res = pref.getString("Sheet", null)
        res?.let {
            val list = Gson().fromJson<ArrayList<EntryPanelModel>>(it, object : TypeToken<ArrayList<EntryPanelModel>>() {}.type)
            for (item in list) {
                // Only sheets whose game name and key2 both match gameModel are shown.
                if (item.clientGame == gameModel?.name && item.key2 == gameModel?.key) panelModelsSheet.add(item)
            }
        }
        // A new adapter replaces the previous one each time, so ticks from before a save or delete
        // are not carried over.
        clientPanelAdapters = ClientPanelAdapters(this, panelModelsSheet)
        clientSheetRecyclerView?.adapter = clientPanelAdapters
        // The saved-client section is hidden when this game has no saved sheets.
        llClient.visibility = if (panelModelsSheet.isNotEmpty()) View.VISIBLE else View.GONE
    }

    /**
     * Writes the panel into the stored list, then reloads the saved list and resets the panel; the
     * caller resets the client selection.
     */
    private fun saveCurrentSheet() {
        lastSavedBatch.clear()
        // The log is preferred; without it, one record per non-zero box is rebuilt from
        // panelModel.
        if (repeatListForSave.isNotEmpty()) {
            lastSavedBatch.addAll(repeatListForSave)
        } else {
            for (i in panelModel.box.indices) {
                val amt = panelModel.box[i]
                if (amt != 0) {
                    val displayNo = if (i == 99) 100 else i + 1
                    lastSavedBatch.add(EntryPanelModel(selectedClient, gameModel?.name ?: "", "", displayNo, amt))
                }
            }
        }
        lastSavedClientName = selectedClient
        lastSavedTime = SimpleDateFormat("hh:mm:ss a", Locale.getDefault()).format(Date())

        val pref = getSharedPreferences("Pref", MODE_PRIVATE)
        val res = pref.getString("Sheet", null)
        val allSheets = ArrayList<EntryPanelModel>()
        // Reads the full stored list, including other games' sheets, so that writing it back keeps
        // them.
        res?.let { allSheets.addAll(Gson().fromJson(it, object : TypeToken<ArrayList<EntryPanelModel>>() {}.type)) }

        // A stored sheet with the same game name, client name and key2 absorbs the new one instead
        // of being duplicated.
        val existing = allSheets.find { it.clientGame == gameModel?.name && it.clientName == panelModel.clientName && it.key2 == gameModel?.key }
        if (existing != null) {
            val oldT = existing.total.toIntOrNull() ?: 0
            val newT = panelModel.total.toIntOrNull() ?: 0
            existing.total = (oldT + newT).toString()
            // Merging adds box by box: a stored 50 in box 12 plus a new 30 gives 80, and the
            // totals add the same way.
            for (i in 0 until 120) existing.box[i] += panelModel.box[i]
        } else allSheets.add(panelModel)

        // apply() updates the in-memory preferences at once, so the loadSheetData call below
        // already sees the new list.
        pref.edit().putString("Sheet", Gson().toJson(allSheets)).apply()
        Toast.makeText(this, R.string.Saved_Successfully, Toast.LENGTH_SHORT).show()
        loadSheetData()
        initPanel()
    }

    private fun deleteSelectedSheets() {
        val adapter = clientPanelAdapters ?: run {
            Toast.makeText(this, "No saved clients to delete", Toast.LENGTH_SHORT).show()
            return
        }
        if (panelModelsSheet.isEmpty()) {
            Toast.makeText(this, "No saved clients to delete", Toast.LENGTH_SHORT).show()
            return
        }
        // A check_list value of 1 marks a ticked row.
        val hasSelected = adapter.check_list.any { it == 1 }
        if (!hasSelected) {
            Toast.makeText(this, "Pehle client ko tick (select) karein!", Toast.LENGTH_SHORT).show()
            return
        }
        AlertDialog.Builder(this).setTitle(getString(R.string.Delete)).setMessage("Selected sheet(s) delete karni hai?")
            .setPositiveButton(R.string.Yes) { d, _ ->
                val pref = getSharedPreferences("Pref", MODE_PRIVATE)
                val res = pref.getString("Sheet", null)
                if (res != null) {
                    val allSheets = Gson().fromJson<ArrayList<EntryPanelModel>>(res, object : TypeToken<ArrayList<EntryPanelModel>>() {}.type)
                    val toRemove = ArrayList<EntryPanelModel>()
                    // getOrNull avoids an index error when the adapter's list is shorter than
                    // panelModelsSheet.
                    for (i in panelModelsSheet.indices) if (adapter.check_list.getOrNull(i) == 1) toRemove.add(panelModelsSheet[i])
                    // Every stored sheet with the same client name, game name and key2 is removed,
                    // not just the first.
                    for (item in toRemove) allSheets.removeAll { it.clientName == item.clientName && it.clientGame == item.clientGame && it.key2 == item.key2 }
                    pref.edit().putString("Sheet", Gson().toJson(allSheets)).apply()
                    Toast.makeText(this, R.string.Deleted_Successfully, Toast.LENGTH_SHORT).show()
                    loadSheetData()
                }
                d.dismiss()
            }.setNegativeButton(getString(R.string.No)) { d, _ -> d.dismiss() }.show()
    }

    /**
     * Shows the unsaved entries for printing, using the same log-or-boxes fallback as
     * saveCurrentSheet.
     */
    private fun showRepeatDialog() {
        // The log is copied, so entries added while the dialog is open do not change what gets
        // printed.
        val printList = if (repeatListForSave.isNotEmpty()) ArrayList(repeatListForSave) else {
            val list = ArrayList<EntryPanelModel>()
            for (i in panelModel.box.indices) {
                val amt = panelModel.box[i]
                if (amt != 0) {
                    val displayNo = if (i == 99) 100 else i + 1
                    list.add(EntryPanelModel(selectedClient, gameModel?.name ?: "", "", displayNo, amt))
                }
            }
            list
        }
        if (printList.isEmpty()) {
            Toast.makeText(this, "No current entries to print!", Toast.LENGTH_SHORT).show()
            return
        }
        val view = layoutInflater.inflate(R.layout.repeat_item, null)
        val listView = view.findViewById<ListView>(R.id.ListView)
        val tvTotalRep = view.findViewById<TextView>(R.id.tv_total)
        view.findViewById<TextView>(R.id.tv_game_name).text = "Game: ${gameModel?.name} (${if (selectedClient.isEmpty()) "Client" else selectedClient})"
        view.findViewById<TextView>(R.id.tv_date).text = "Date: ${gameModel?.addDate}"
        listView.adapter = RepeatListAdapter(this, printList)
        // Negative amounts lower this total.
        var total = 0
        for (item in printList) total += item.box_Value
        tvTotalRep.text = total.toString()
        AlertDialog.Builder(this).setView(view).setPositiveButton(getString(R.string.Print)) { d, _ -> printReceipt(printList, selectedClient); d.dismiss() }.setNegativeButton(getString(R.string.Cancel)) { d, _ -> d.dismiss() }.show()
    }

    /**
     * Works only after a save in this activity instance, because lastSavedBatch is never written
     * to storage.
     */
    private fun showLastEntryDialog() {
        if (lastSavedBatch.isEmpty()) {
            Toast.makeText(this, "No previous entry found yet!", Toast.LENGTH_SHORT).show()
            return
        }
        val view = layoutInflater.inflate(R.layout.repeat_item, null)
        val listView = view.findViewById<ListView>(R.id.ListView)
        val tvTotalRep = view.findViewById<TextView>(R.id.tv_total)
        view.findViewById<TextView>(R.id.tv_game_name).text = "LAST: $lastSavedClientName (${gameModel?.name})"
        view.findViewById<TextView>(R.id.tv_date).text = "Time: $lastSavedTime | ${gameModel?.addDate}"
        listView.adapter = RepeatListAdapter(this, lastSavedBatch)
        var total = 0
        for (item in lastSavedBatch) total += item.box_Value
        tvTotalRep.text = total.toString()
        AlertDialog.Builder(this).setTitle("Last Saved Entry").setView(view).setPositiveButton("Re-Print") { d, _ -> printReceipt(lastSavedBatch, lastSavedClientName); d.dismiss() }.setNegativeButton("Close") { d, _ -> d.dismiss() }.show()
    }

    /**
     * Builds an HTML table of box numbers and amounts with a total row, and hands it to the system
     * print service.
     */
    private fun printReceipt(items: List<EntryPanelModel>, clientName: String) {
        var tableRows = ""
        var total = 0
        for (item in items) {
            // Numbers 1 to 9 are zero-padded: 7 prints as "07", 45 as "45" and 100 as "100".
            val formattedBox = when (val boxNum = item.box_No) {
                in 1..9 -> "0$boxNum"
                100 -> "100"
                else -> boxNum.toString()
            }
            tableRows += "<tr align='center'><td>$formattedBox</td><td>${item.box_Value}</td></tr>"
            total += item.box_Value
        }
        val html = "<html><head><h3 align='center'>Entry Receipt</h3><h4 align='center'>Client: $clientName | ${gameModel?.name} (${gameModel?.addDate})</h4></head><body><table border='1' width='100%' cellpadding='4'><thead><tr><th>Box No</th><th>Amount</th></tr></thead><tbody>$tableRows<tr align='center'><td><b>Total</b></td><td><b>$total</b></td></tr></tbody></table></body></html>"
        val webView = WebView(this)
        // The page loads asynchronously, so the receipt is handed to the print service once it has
        // finished; the field keeps the WebView until then.
        printWebView = webView
        webView.webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView, url: String?) {
                val printManager = getSystemService(Context.PRINT_SERVICE) as PrintManager
                // The print job name includes the current time in milliseconds, so each job gets a
                // distinct name.
                val printAdapter = view.createPrintDocumentAdapter("Receipt_${System.currentTimeMillis()}")
                printManager.print("Receipt", printAdapter, PrintAttributes.Builder().build())
                printWebView = null
            }
        }
        webView.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null)
    }

    // Multi Text Dialog with Palat Checkbox support
    private fun showMultiTextDialog() {
        // Lets the user paste several commands at once; each joined command goes through
        // parseAndPutCodeWithPalat with this dialog's palat settings.
        val view = layoutInflater.inflate(R.layout.multi_text_dialog, null)
        val etMulti = view.findViewById<EditText>(R.id.edit_multi_text)
        val checkPalat = view.findViewById<CheckBox>(R.id.check_palat)
        val etPalatAmount = view.findViewById<EditText>(R.id.edit_palat_amount)
        val ok = view.findViewById<TextView>(R.id.ok)
        val cancel = view.findViewById<TextView>(R.id.cancel)

        val dialog = AlertDialog.Builder(this).setView(view).create()
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        ok.setOnClickListener {
            // Lowercasing lets "X", "RS" and "INTO" match the lowercase delimiters.
            val rawText = etMulti.text.toString().trim().lowercase()
            if (rawText.isEmpty()) {
                etMulti.error = "Required Value"
                return@setOnClickListener
            }
            if (selectedClient.isEmpty()) {
                Toast.makeText(this, getString(R.string.Select_Client_First), Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }

            // An empty palat amount makes each reversed set reuse the amount of its own command.
            val isPalatChecked = checkPalat?.isChecked ?: false
            val customPalatAmt = etPalatAmount?.text?.toString()?.trim() ?: ""

            // Windows and old Mac line endings are turned into "\n" before splitting.
            val normalizedText = rawText.replace("\r\n", "\n").replace("\r", "\n")
            val lines = normalizedText.split("\n")
            val codeList = ArrayList<String>()
            var accumulator = ""
            val delimiters = listOf("=", "/", "+", "$", "&", "*", "x", "#", "rs", "intu", "into", "-")

            for (line in lines) {
                val item = line.trim()
                if (item.isNotEmpty()) {
                    val hasDelimiter = delimiters.any { item.contains(it) } || (item.contains("(") && item.contains(")"))
                    if (hasDelimiter) {
                        // "12", "34" then "=50" on three lines become the single command
                        // "1234=50"; undelimited lines after the last command are dropped.
                        if (accumulator.isEmpty()) codeList.add(item) else { codeList.add(accumulator + item); accumulator = "" }
                    } else accumulator += item
                }
            }

            for (command in codeList) {
                parseAndPutCodeWithPalat(command, isPalatChecked, customPalatAmt)
            }
            // The dialog closes and reports success even when no command added anything.
            dialog.dismiss()
            Toast.makeText(this, "Entries Added Successfully", Toast.LENGTH_SHORT).show()
        }
        cancel.setOnClickListener { dialog.dismiss() }
        dialog.show()
    }

    /**
     * Bracket groups are tried first. Otherwise the command is split at the first single-character
     * delimiter, and the words rs, intu and into, then '-', are only checked when none of those
     * characters is present. For example, "1234=50" gives boxes "1234" and amount "50".
     */
    private fun parseAndPutCodeWithPalat(command: String, isPalat: Boolean, customPalatAmt: String) {
        // Example with palat on: "12 34(50)" adds 50 to boxes 12 and 34, then to 21 and 43 through
        // applyPalatPairs.
        if (command.contains("(") && command.contains(")")) {
            var matched = false
            val pattern = Pattern.compile("([0-9\\-\\.\\,\\s]+)\\(([0-9]+)\\)")
            val matcher = pattern.matcher(command)
            while (matcher.find()) {
                matched = true
                val boxPart = (matcher.group(1) ?: "").trim()
                val amtPart = (matcher.group(2) ?: "").trim()
                if (boxPart.isNotEmpty() && amtPart.isNotEmpty()) {
                    Put_Value(boxPart, amtPart)
                    if (isPalat) {
                        // A custom palat amount applies only to the reversed boxes; the original
                        // boxes keep the command's amount.
                        val palatAmt = if (customPalatAmt.isNotEmpty()) customPalatAmt else amtPart
                        applyPalatPairs(boxPart, palatAmt)
                    }
                }
            }
            if (matched) return
        }

        // '-' is also a box separator in Put_Value, so it is tried only after the other
        // delimiters: "12-34=50" gives boxes "12-34" and amount "50". "12-34-50" still splits at
        // the first '-', giving boxes "12" and amount "34-50". That amount does not parse, so
        // nothing is added.
        val delimiters = charArrayOf('=', '/', '+', '$', '&', '*', 'x', 'X', '#')
        var splitIndex = command.indexOfAny(delimiters)
        var delimLen = 1

        // Words are checked in the order rs, intu, into, and delimLen skips the whole word:
        // "1234rs50" gives "1234" and "50".
        if (splitIndex == -1) {
            if (command.contains("rs")) { splitIndex = command.indexOf("rs"); delimLen = 2 }
            else if (command.contains("intu")) { splitIndex = command.indexOf("intu"); delimLen = 4 }
            else if (command.contains("into")) { splitIndex = command.indexOf("into"); delimLen = 4 }
            else splitIndex = command.indexOf('-')
        }

        // A command with no delimiter at all adds nothing.
        if (splitIndex != -1) {
            val boxPart = command.substring(0, splitIndex).trim()
            val amtPart = command.substring(splitIndex + delimLen).trim()
            if (boxPart.isNotEmpty() && amtPart.isNotEmpty()) {
                Put_Value(boxPart, amtPart)
                if (isPalat) {
                    val palatAmt = if (customPalatAmt.isNotEmpty()) customPalatAmt else amtPart
                    applyPalatPairs(boxPart, palatAmt)
                }
            }
        }
    }

    // Helper to reverse pairs like 18 -> 81
    private fun applyPalatPairs(boxString: String, amountStr: String) {
        // Separators are stripped the same way as in Put_Value, so pairs line up with the boxes it
        // used.
        val clean = boxString.replace(".", "").replace(",", "").replace(" ", "").replace("-", "")
        val palatString = StringBuilder()
        // "1823" becomes "8132", adding the amount to boxes 81 and 32.
        if (clean.length % 2 == 0) {
            for (i in 0 until clean.length step 2) {
                val pair = clean.substring(i, i + 2)
                // Reversing "00" or a double like "11" gives the same box, which already has the
                // amount, so it is skipped.
                if (pair[0] != pair[1]) palatString.append(pair.reversed()) // 18 -> 81, 13 -> 31
            }
        } else {
            // An odd-length string is passed on unchanged, so Put_Value applies the amount to that
            // same box once more.
            palatString.append(clean)
        }
        // When every pair is a double, nothing is added.
        if (palatString.isNotEmpty()) {
            Put_Value(palatString.toString(), amountStr)
        }
    }

    /**
     * Offers two forms on one dialog: a box range with one amount, and a crossing of two digit
     * sets.
     */
    private fun inputLaddiDialog() {
        val view = layoutInflater.inflate(R.layout.laddi_item, null)
        val tvFrom = view.findViewById<EditText>(R.id.tv_from)
        val tvTo = view.findViewById<EditText>(R.id.tv_to)
        val tvAmt = view.findViewById<EditText>(R.id.tv_amount)
        val ok = view.findViewById<TextView>(R.id.ok)
        val cancel = view.findViewById<TextView>(R.id.cancel)
        val tv1 = view.findViewById<EditText>(R.id.tv_1)
        val tv2 = view.findViewById<EditText>(R.id.tv_2)
        val tvAmtCross = view.findViewById<EditText>(R.id.tv_amount_cross)
        val checkPyar = view.findViewById<CheckBox>(R.id.check_pyar)
        val ok1 = view.findViewById<TextView>(R.id.ok1)
        val cancel1 = view.findViewById<TextView>(R.id.cancel1)
        val dialog = AlertDialog.Builder(this).setView(view).create()
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        tvAmt.inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_SIGNED
        // The watchers carry focus from the from-field to the to-field and then to the amount.
        tvFrom.addTextChangedListener(LaddiFromWatcher(tvTo))
        tvTo.addTextChangedListener(LaddiToWatcher(tvAmt))

        // Enter on the amount field submits the range form.
        tvAmt.setOnEditorActionListener { _, actionId, event ->
            if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_NEXT || (event != null && event.keyCode == KeyEvent.KEYCODE_ENTER && event.action == KeyEvent.ACTION_DOWN)) {
                ok.performClick()
                true
            } else false
        }

        ok.setOnClickListener {
            if (selectedClient.isEmpty()) {
                Toast.makeText(this, getString(R.string.Select_Client_First), Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            val fromStr = tvFrom.text.toString().trim()
            val toStr = tvTo.text.toString().trim()
            val amount = tvAmt.text.toString().toIntOrNull() ?: 0
            // "0" and "00" mean box 100; other non-numeric text becomes 0 and fails the range
            // check.
            val f = if (fromStr == "00" || fromStr == "0") 100 else (fromStr.toIntOrNull() ?: 0)
            val t = if (toStr == "00" || toStr == "0") 100 else (toStr.toIntOrNull() ?: 0)

            // From 10 to 12 with amount 20 adds 20 to boxes 10, 11 and 12, raising the total by
            // 60.
            if (f in 1..100 && t in 1..100 && amount != 0) {
                if (f <= t) for (i in f..t) {
                    val idx = if (i == 100) 99 else i - 1
                    applyBoxValue(idx, amount)
                }
                else {
                    // A range whose start is above its end wraps around: from 95 to 5 covers boxes
                    // 95 to 100, then 1 to 5.
                    for (i in f..100) {
                        val idx = if (i == 100) 99 else i - 1
                        applyBoxValue(idx, amount)
                    }
                    for (i in 1..t) {
                        val idx = if (i == 100) 99 else i - 1
                        applyBoxValue(idx, amount)
                    }
                }
                dialog.dismiss()
            } else {
                Toast.makeText(this, "Enter valid range (1-100) & Amount", Toast.LENGTH_SHORT).show()
            }
        }
        cancel.setOnClickListener { dialog.dismiss() }
        // The cap of eight digits is the length that LaddiTv1Watcher waits for.
        tv1?.filters = arrayOf(InputFilter.LengthFilter(8))
        tv2?.filters = arrayOf(InputFilter.LengthFilter(8))
        tv1?.addTextChangedListener(LaddiTv1Watcher(tv2))

        ok1?.setOnClickListener {
            if (selectedClient.isEmpty()) {
                Toast.makeText(this, getString(R.string.Select_Client_First), Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            val digits1 = tv1?.text.toString().trim()
            // An empty second set reuses the first, so "12" alone crosses with itself.
            val digits2 = tv2?.text.toString().trim().let { if (it.isEmpty()) digits1 else it }
            val amt = tvAmtCross?.text.toString().toIntOrNull() ?: 0
            val excludePair = checkPyar?.isChecked ?: false

            if (digits1.isNotEmpty() && amt != 0) {
                // Every ordered digit pair is used: "12" by "34" gives 13, 14, 23 and 24. With the
                // pyar box ticked, doubles such as 11 are left out, and the pair "00" is box 100.
                for (d1 in digits1) for (d2 in digits2) {
                    if (excludePair && d1 == d2) continue
                    val pair = "$d1$d2".toIntOrNull() ?: continue
                    val idx = if (pair == 0) 99 else pair - 1
                    applyBoxValue(idx, amt)
                }
                // The dialog stays open without a message when the first set is empty or the
                // amount is 0.
                dialog.dismiss()
            }
        }
        cancel1?.setOnClickListener { dialog.dismiss() }
        dialog.show()
    }
}
