/*
 * Shows one row per entry with a running number, the client name with its game in parentheses, the
 * total and a checkbox. It also keeps check_list, a parallel list of 0/1 flags. Ticking or
 * unticking a box writes that row's flag and, when the host is MasterPanelActivity, calls its
 * calculateAggregatedSheet.
 */
package com.js.sheet.Adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.js.sheet.MasterPanelActivity
import com.js.sheet.Model.EntryPanelModel
import com.js.sheet.R

class ClientPanelAdapters (private val context: Context, val entryList: ArrayList<EntryPanelModel>)
    : RecyclerView.Adapter<ClientPanelAdapters.StudentsViewHolder>() {

    private val inflater: LayoutInflater
    init {
        inflater = LayoutInflater.from(context)
    }
    /**
     * One flag per entry, 1 for checked and 0 for unchecked, indexed like entryList.
     */
    val check_list:ArrayList<Int> = arrayListOf()
    /**
     * The flags are sized once from entryList at construction; e.g. three entries in
     * MasterPanelActivity give [1, 1, 1], and elsewhere [0, 0, 0].
     */
    init {
        check_list.clear()
        val size = entryList.size
        for (i in 0 until size) {
            if (context is MasterPanelActivity) {
                check_list.add(1)
            } else {
                check_list.add(0)
            }
        }
    }
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): StudentsViewHolder {
        val view = inflater.inflate(R.layout.save_item, parent, false)
        return StudentsViewHolder(view)
    }

    override fun onBindViewHolder(holder: StudentsViewHolder, position: Int) {
        holder.setIsRecyclable(false)
        if (entryList.isNotEmpty()) {
            val model  = entryList[position]
            // A client "A" with game "X" shows as "A( X )".
            holder.tv_name.text = model.clientName+"( "+model.clientGame+" )"
            holder.tv_amount.text  = model.total
            // Rows are numbered from 1, so position 0 shows "1".
            holder.tv_row.text = (position+1).toString()
            // The old listener is dropped before isChecked is set, so restoring the state for this
            // bind writes no flag and triggers no recalculation.
            holder.checkBox.setOnCheckedChangeListener(null)

            holder.checkBox.visibility = View.VISIBLE
            // The Elvis operator binds tighter than ==, so a position with no flag counts as 0 and
            // shows unchecked.
            holder.checkBox.isChecked = check_list.getOrNull(position) ?: 0 == 1

            holder.checkBox.setOnCheckedChangeListener { _, isChecked ->
                if (position < check_list.size) {
                    check_list[position] = if (isChecked) 1 else 0
                    if (context is MasterPanelActivity) {
                        context.calculateAggregatedSheet()
                    }
                }
            }

        }
    }

    override fun getItemCount(): Int {
        return this.entryList.size
    }




    class StudentsViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val tv_row: TextView = itemView.findViewById(R.id.tv_row)
        val tv_name: TextView = itemView.findViewById(R.id.tv_name)
        val tv_amount: TextView = itemView.findViewById(R.id.tv_amount)
        val checkBox: CheckBox = itemView.findViewById(R.id.check)


    }

}
