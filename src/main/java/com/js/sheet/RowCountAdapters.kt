/*
 * Shows a list of integers in a RecyclerView, one laddi_box_item row per value, with each row's
 * row_total text set to the number at that position. The adapter keeps the caller's list itself,
 * so later changes to it show only after the adapter is notified.
 */
package com.js.sheet

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import java.util.ArrayList

class RowCountAdapters(private val context: Context, private val countList: ArrayList<Int>) :
    RecyclerView.Adapter<RowCountAdapters.ViewHolder>() {

    inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val tvTotal: TextView = view.findViewById(R.id.row_total)

    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(context).inflate(R.layout.laddi_box_item, parent, false)
        return ViewHolder(view)
    }

    /**
     * The string template turns the Int into plain digits, so 42 shows as "42".
     */
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.tvTotal.text = "${countList[position]}"
    }

    override fun getItemCount(): Int = countList.size
}
