package com.js.sheet.Adapters

import android.annotation.SuppressLint
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView
import com.js.sheet.Model.EntryPanelModel
import com.js.sheet.R

/**
 * A BaseAdapter that lists the box numbers and amounts of entry items.
 * Box numbers 1 to 9 are shown with two digits (e.g., 1 becomes 01).
 */
class RepeatListAdapter(private val context: Context, private val list: List<EntryPanelModel>)
    : BaseAdapter() {

    override fun getCount(): Int {
        return list.size
    }

    override fun getItem(position: Int): Any {
        return list[position]
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    @SuppressLint("SetTextI18n")
    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        // Reuses convertView when given, so both TextViews must be set on every call to overwrite
        // stale row content.
        val view = convertView ?: LayoutInflater.from(context).inflate(R.layout.repeat_row_item, parent, false)

        val tv_box_no = view.findViewById<TextView>(R.id.tv_row_box_no)
        val tv_amount = view.findViewById<TextView>(R.id.tv_row_amount)

        val currentItem = list[position]

        // Logic for single-digit and 100 box numbers
        val box_no = currentItem.box_No
        // 1..9 get a leading zero; 0, negatives and numbers 10 and up are shown unchanged.
        val displayBoxNo = when (box_no) {
            in 1..9 -> "0$box_no" // Prepend 0 for single-digit numbers (1-9)
            100 -> "100"       // Explicitly handle number 100
            else -> box_no.toString()
        }

        tv_box_no.text = displayBoxNo
        tv_amount.text = currentItem.box_Value.toString()

        return view
    }
}
