/*
 * Opens a screen whose RecyclerView is laid out as a five-column grid, with a divider drawable
 * drawn between items. onCreate finds the RecyclerView first and only then calls initViews,
 * because initViews reads the lateinit recyclerView field.
 */
package com.js.sheet

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.js.sheet.Model.ClientModel
import com.js.sheet.Model.EntryPanelModel
import java.util.ArrayList

class ShowSaveSheetActivity : AppCompatActivity() {
    private var panelModel = EntryPanelModel()
    private var clientModel: ClientModel? = null
    private var gameModel: ClientModel? = null

    private val panelModelsSheet = ArrayList<EntryPanelModel>()
    private lateinit var recyclerView: RecyclerView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_show_save_sheet)

        recyclerView = findViewById(R.id.RecyclerView)
        // Must stay after the findViewById call, since reading recyclerView before it is assigned
        // throws UninitializedPropertyAccessException.
        initViews()

    }

    private fun initViews() {

        // Five spans per row, so item index 6 lands in the second row, second column.
        recyclerView.layoutManager = GridLayoutManager(this, 5)
        val dividerItemDecoration = DividerItemDecoration(applicationContext, RecyclerView.VERTICAL)
        // If the drawable cannot be loaded, the decoration keeps its default divider.
        ContextCompat.getDrawable(applicationContext, R.drawable.divider)?.let {
            dividerItemDecoration.setDrawable(it)
        }
        recyclerView.addItemDecoration(dividerItemDecoration)
    }

}
