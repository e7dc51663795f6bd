/*
 * Shows each integer in abList as a toggle cell using the same layout, drawables and "c" tag rule
 * as Andar_EntryPanel_Adapter. The bound TextView's tag is the only record of whether a cell is
 * selected. Nothing in the adapter collects these selections, and they are lost whenever a holder
 * is rebound.
 */
package com.js.sheet.Adapters

import android.content.Context
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.js.sheet.R

class Bahar_EntryPanel_Adapter(
    private val context: Context,
    private val abList: ArrayList<Int>
) : RecyclerView.Adapter<Bahar_EntryPanel_Adapter.ViewHolder>() {

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val tvRowTotal: TextView = itemView.findViewById(R.id.row_total)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(context)
            .inflate(R.layout.laddi_box_item, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = abList[position]
        holder.tvRowTotal.text = "$item"
        // Rebinding always resets the cell's tag and look to unselected, so selection does not
        // survive recycling or scrolling.
        holder.tvRowTotal.tag = "unselect"
        holder.tvRowTotal.setBackgroundResource(R.drawable.bg_unselect_laddi)
        holder.tvRowTotal.setTextColor(ContextCompat.getColor(context, R.color.teal_700))

        // Each tap reads the current tag and switches to the other state, setting the tag,
        // background and text colour together so they always agree.
        holder.itemView.setOnClickListener {
            if (holder.tvRowTotal.tag == "c") {
                holder.tvRowTotal.tag = "unselect"
                holder.tvRowTotal.setBackgroundResource(R.drawable.bg_unselect_laddi)
                holder.tvRowTotal.setTextColor(
                    ContextCompat.getColor(context, R.color.teal_700)
                )
            } else {
                holder.tvRowTotal.tag = "c"
                holder.tvRowTotal.setBackgroundResource(R.drawable.bg_select_laddi)
                holder.tvRowTotal.setTextColor(Color.WHITE)
            }
        }
    }

    override fun getItemCount(): Int = abList.size
}
