/*
 * Supplies client names to a Spinner in two forms. The closed spinner uses spinner_item with only
 * the name and the delete icon hidden. The open dropdown uses item_client_dropdown, which treats
 * position 0 as a header and gives every other row a serial number and a card background. Both
 * methods reuse convertView when one is passed in.
 */
package com.js.sheet.Adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.js.sheet.Model.ClientModel
import com.js.sheet.R

import java.util.ArrayList

class AllClientAdapterForEntryPanel(
    private val context: Context,
    private val clientList: ArrayList<ClientModel>
) : BaseAdapter() {

    private val inflater = LayoutInflater.from(context)

    override fun getCount(): Int = clientList.size

    override fun getItem(position: Int): Any = clientList[position]

    /**
     * The id is just the position, so it changes whenever the list order changes.
     */
    override fun getItemId(position: Int): Long = position.toLong()

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        val view = convertView ?: inflater.inflate(R.layout.spinner_item, parent, false)
        val textView = view.findViewById<TextView>(R.id.text)
        val deleteIcon = view.findViewById<View>(R.id.delete)

        // The safe call tolerates a layout without a delete view. The icon is hidden on every
        // bind, so a reused view never shows it.
        deleteIcon?.visibility = View.GONE

        // An out-of-range position leaves the view's previous text in place instead of throwing.
        if (position < clientList.size) {
            textView.text = clientList[position].name
        }

        return view
    }

    override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup?): View {
        val view = convertView ?: inflater.inflate(R.layout.item_client_dropdown, parent, false)

        val tvSl = view.findViewById<TextView>(R.id.tv_dropdown_sl)
        val tvName = view.findViewById<TextView>(R.id.tv_dropdown_name)
        val llCard = view.findViewById<View>(R.id.ll_card)

        // There is no range check here, so position must index into clientList.
        val client = clientList[position]
        // Position 0 is treated as a header: no serial and a transparent background. The clients
        // are numbered from 1.
        if (position == 0) {
            tvSl.visibility = View.GONE
            tvName.text = client.name
            tvName.setTextColor(ContextCompat.getColor(context, R.color.teal_700))

            // Header entry - plain background
            llCard.setBackgroundColor(android.graphics.Color.TRANSPARENT)
        } else {
            tvSl.visibility = View.VISIBLE
            // Because position 0 is the header, the first client sits at position 1 and shows
            // "1.", and position 3 shows "3.".
            tvSl.text = "$position."
            tvSl.setTextColor(ContextCompat.getColor(context, R.color.teal_700))

            tvName.text = client.name
            tvName.setTextColor(ContextCompat.getColor(context, R.color.teal_700))

            // Card background for items
            llCard.background = ContextCompat.getDrawable(context, R.drawable.openshape)
        }

        return view
    }
}
