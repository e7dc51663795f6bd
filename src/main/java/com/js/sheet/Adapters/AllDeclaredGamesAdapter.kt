/*
 * Shows client records as numbered rows with name, amount, date and a checkbox, and tracks which
 * rows are checked. The checked state lives in checkedPositions, a list of flags matched to the
 * record list by index and filled with false once at construction. Binding reads a row's flag into
 * its checkbox and writes user changes back. selectAll overwrites every flag and redraws.
 * getSelectedItems then collects the records whose flag is true. Records added to the list after
 * construction have no flag, so they show unchecked and their changes are not kept.
 */
package com.js.sheet.Adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.js.sheet.Model.ClientModel
import com.js.sheet.R

class AllDeclaredGamesAdapter(
    private val context: Context,
    private val list: ArrayList<ClientModel>
) : RecyclerView.Adapter<AllDeclaredGamesAdapter.ViewHolder>() {

    /**
     * Flag i belongs to list[i]; it is sized only in init, so it never grows with the list.
     */
    private val checkedPositions = ArrayList<Boolean>()

    init {
        checkedPositions.clear()
        list.forEach { _ -> checkedPositions.add(false) }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(context)
            .inflate(R.layout.declare_row_item, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = list[position]

        // Serial numbers are 1-based: position 0 shows "1".
        holder.tvSl.text = (position + 1).toString()
        holder.tvName.text = item.name
        holder.tvAmount.text = item.amount
        holder.tvDate.text = item.addDate

        // Set amount color (Red if negative, Teal otherwise)
        val amt = item.amount.toFloatOrNull() ?: 0f
        // Amount text that does not parse as a number counts as 0. For example, "-50" turns red,
        // while "12" and "abc" turn teal.
        if (amt < 0f) {
            holder.tvAmount.setTextColor(ContextCompat.getColor(context, R.color.red))
        } else {
            holder.tvAmount.setTextColor(ContextCompat.getColor(context, R.color.teal_700))
        }

        // Listener ko pehle remove karo taaki pichla data override na ho
        holder.checkBox.setOnCheckedChangeListener(null)

        // The old listener is removed before this line. Otherwise a recycled holder's listener
        // from another row would copy this value into that row's flag.
        holder.checkBox.isChecked = checkedPositions.getOrElse(position) { false }

        // Naya listener set karo
        holder.checkBox.setOnCheckedChangeListener { _, isChecked ->
            // Safety check: Ensure list bounds aren't violated
            if (position < checkedPositions.size) {
                // Only existing slots are written, so checking a row beyond the flag list changes
                // nothing that is kept.
                checkedPositions[position] = isChecked
            }
        }
    }

    // "Select All" ke liye function
    fun selectAll(select: Boolean) {
        // Only rows that have a flag are affected.
        for (i in checkedPositions.indices) {
            checkedPositions[i] = select
        }
        // Rebinding all rows makes the visible checkboxes match the new flags.
        notifyDataSetChanged() // Saare items ko refresh karega
    }

    fun getSelectedItems(): ArrayList<ClientModel> {
        val selectedList = ArrayList<ClientModel>()
        // Walks the records rather than the flags, so the result keeps list order and treats
        // missing flags as unselected.
        for (i in list.indices) {
            // Check karein ki value null toh nahi hai, default false rakhein
            if (checkedPositions.getOrElse(i) { false }) {
                selectedList.add(list[i])
            }
        }
        return selectedList
    }

    override fun getItemCount(): Int = list.size

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val tvSl: TextView = view.findViewById(R.id.tv_sl)
        val tvName: TextView = view.findViewById(R.id.tv_name)
        val tvAmount: TextView = view.findViewById(R.id.tv_amount)
        val tvDate: TextView = view.findViewById(R.id.tv_date)
        val checkBox: CheckBox = view.findViewById(R.id.check)
    }
}
