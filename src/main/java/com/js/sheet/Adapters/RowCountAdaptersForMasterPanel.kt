package com.js.sheet.Adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.js.sheet.R

class RowCountAdaptersForMasterPanel(private val context: Context, // The context of the activity or fragment
                                     private val integers: ArrayList<Int> // A list of integers to display in the RecyclerView
) : RecyclerView.Adapter<RowCountAdaptersForMasterPanel.StudentsViewHolder>() {

    // onCreateViewHolder: Creates a new view holder instance
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RowCountAdaptersForMasterPanel.StudentsViewHolder {
        // Inflate the layout for each item in the RecyclerView
        val view = LayoutInflater.from(context).inflate(R.layout.box_item1_square, parent, false)
        // Return a new ViewHolder instance
        return StudentsViewHolder(view)
    }

    // onBindViewHolder: Binds data to the view holder
    override fun onBindViewHolder(holder: RowCountAdaptersForMasterPanel.StudentsViewHolder, position: Int) {
        // Returns without setting text, so a recycled holder would keep its previous value.
        if (integers.isEmpty() || position >= integers.size) {
            return
        }
        val count: Int = integers[position]

        // Five or more characters, including a minus sign (for example -1234), switch to the
        // smaller 10f size so the number fits the square cell.
        if (count.toString().length > 4) {
            holder.tvRowTotal.textSize = 10f
        } else {
            holder.tvRowTotal.textSize = 12f
        }

        // Set the integer as text in the TextView
        holder.tvRowTotal.text = count.toString()
    }

    // getItemCount: Returns the number of items in the RecyclerView
    override fun getItemCount(): Int {
        return integers.size
    }

    // ViewHolder class to hold references to views in each item view
    class StudentsViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        // ViewHolder initializer that finds and assigns the necessary views
        val tvRowTotal: TextView = itemView.findViewById(R.id.row_total) // The TextView to display the row total
    }
}
