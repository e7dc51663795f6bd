/*
 * Shows a grid of 120 numbered cells when hosted by EntryPanelActivity or MasterPanelActivity, and
 * none elsewhere. Each cell is filled from panelModel.box by position, and a 0 or a missing value
 * shows as blank. In EntryPanelActivity each text change is reported to Update_On_Edit with the
 * cell's position, the new text and preStr, and Next or Done calls Update_Cursor. setData swaps
 * the model and rebinds every cell.
 */
package com.js.sheet.Adapters

import android.content.Context
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.js.sheet.EntryPanelActivity
import com.js.sheet.MasterPanelActivity
import com.js.sheet.Model.ClientModel
import com.js.sheet.Model.EntryPanelModel
import com.js.sheet.R

class EnterPanelAdapters (val context: Context, var clientModelArrayList: ArrayList<ClientModel>, var panelModel: EntryPanelModel)
    : RecyclerView.Adapter<EnterPanelAdapters.StudentsViewHolder>() {

    private val inflater: LayoutInflater
    /**
     * One value is shared by every cell: the text of the last edit reported from any cell, which
     * is passed as the previous text of the next edit.
     */
    var preStr = ""
    var isEditing: Boolean = false
    init {
        inflater = LayoutInflater.from(context)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): StudentsViewHolder {
        val view = inflater.inflate(R.layout.box_item_square, parent, false)
        return StudentsViewHolder(view)
    }


    override fun onBindViewHolder(holder: StudentsViewHolder, position: Int) {
        // While box is empty nothing is rebound, so the cells keep what they showed before.
        if (panelModel.box.isNotEmpty()) {
            // The watcher of the last bind goes first, so the texts set below fire none, and each
            // cell keeps one watcher.
            holder.watcher?.let { holder.tvEdit.removeTextChangedListener(it) }
            val integers  = panelModel.box
            // Labels are always two digits; position 0 shows "01" and position 9 shows "10".
            holder.tvBoxNum.text = if (position < 9) "0${position + 1}" else "${position + 1}"

            if (position < integers.size) {
                val integer = integers[position]
                if (integer == 0) {
                    holder.tvEdit.setText("")
                } else {
                    val text = integers[position].toString()
                    // A value of four or more digits, e.g. 1234, gets a smaller text size and
                    // bottom padding.
                    if (text.length >= 4) {
                        holder.tvEdit.textSize = 8f
                        holder.tvEdit.setPadding(2, 0, 0, 9)
                    }
                    holder.tvEdit.setText(text)
                }

            } else {
                holder.tvEdit.setText("")
            }
            // Boxes 100-109 form the "B" row, the ones after it the "A" row
            if (position in 100..109) {
                holder.tvEdit.hint = "B"
                holder.l1.background = ContextCompat.getDrawable(context, R.drawable.bg4_safraon_square)
            } else if (position > 109) {
                holder.tvEdit.hint = "A"
                holder.l1.background = ContextCompat.getDrawable(context, R.drawable.bg4_safraon_square)
            } else {
                holder.tvEdit.hint = ""
                holder.l1.background = ContextCompat.getDrawable(context, R.drawable.bg4_square)
            }

            // Only EntryPanelActivity gets edit and editor-action listeners; in other hosts the
            // cells report nothing.
            if (context is EntryPanelActivity)  {
                holder.watcher = object : TextWatcher {
                    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) { }

                    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

                    override fun afterTextChanged(s: Editable?) {
                        // The current adapter position is read instead of the bound one, and an
                        // edit is dropped when the holder has no position.
                        val pos = holder.adapterPosition
                        if(pos != RecyclerView.NO_POSITION){
                            // preStr is passed as the previous text before it is overwritten, so
                            // the activity gets both the old and the new text.
                            context.Update_On_Edit(pos,s.toString(),preStr)
                            preStr = s.toString()
                        }

                    }
                }
                holder.tvEdit.addTextChangedListener(holder.watcher)

                holder.tvEdit.setOnEditorActionListener { view, actionId, event ->
                    when (actionId and EditorInfo.IME_MASK_ACTION) {
                        EditorInfo.IME_ACTION_NEXT, EditorInfo.IME_ACTION_DONE -> {
                            val pos = holder.adapterPosition
                            if(pos != RecyclerView.NO_POSITION){
                                context.Update_Cursor(pos)
                            }

                        }
                    }
                    // true is returned for every action, including ones not matched above, so each
                    // action counts as handled.
                    true
                }

            }
        }
    }
    override fun getItemCount(): Int {
        if (this.context is EntryPanelActivity) {
           // The count is fixed at 120 whatever the size of box; positions past its end show
           // blank.
           return 120

        } else if (this.context is MasterPanelActivity) {


            return 120
        }

        return 0
    }

    fun setData(newPanelModel: EntryPanelModel) {
        this.panelModel = newPanelModel
        notifyDataSetChanged()
    }

    class StudentsViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val tvEdit: EditText = itemView.findViewById(R.id.tv_edit_num)
        val tvBoxNum: TextView = itemView.findViewById(R.id.num_count)
        /**
         * These two fields are nullable because the layout may not contain these ids.
         */
        val tvRowTotal: TextView? = itemView.findViewById(R.id.row_total)
        val l1: LinearLayout = itemView.findViewById(R.id.l1)
        val l2: LinearLayout? = itemView.findViewById(R.id.l2)
        /**
         * This holds the watcher added at the last bind, so the next bind can remove it.
         */
        var watcher: TextWatcher? = null



    }

}
