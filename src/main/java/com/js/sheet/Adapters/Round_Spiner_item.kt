/*
 * Adapts a list of strings for a spinner. Each row is the round_spinner_item layout with its text
 * view set to the string at that position, and the item id is simply the position.
 */
package com.js.sheet.Adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView
import com.js.sheet.R

/**
 * Shows the rounding steps of the master panel's round spinner.
 */
class Round_Spiner_item(private val context: Context, private val list: ArrayList<String>) : BaseAdapter() {
    private val inflater: LayoutInflater = LayoutInflater.from(context)

    override fun getCount(): Int = list.size

    override fun getItem(position: Int): Any = list[position]

    override fun getItemId(position: Int): Long = position.toLong()

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        // A recycled row is reused as it is and only its text is replaced, so the layout is
        // inflated once per visible row.
        val cv = convertView ?: inflater.inflate(R.layout.round_spinner_item, parent, false)
        cv.findViewById<TextView>(R.id.text).text = list[position]
        return cv
    }
}
