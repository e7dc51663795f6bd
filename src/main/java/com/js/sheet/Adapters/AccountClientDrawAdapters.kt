/*
 * Shows per-client entries as rows with a serial number, name, game and a colour-coded total, and
 * opens a detail screen for the tapped row. onCreateViewHolder inflates one row layout per holder,
 * and onBindViewHolder fills it from entryList by position. Each row's Open action sends its
 * entry, together with the static selected-draw list held by ShowAllClientDrawActivity, to
 * OneClientData_Activity through an Intent.
 */
package com.js.sheet.Adapters

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.annotation.NonNull
import androidx.recyclerview.widget.RecyclerView

import com.js.sheet.Fragments.OneClientData_Activity
import com.js.sheet.Fragments.ShowAllClientDrawActivity
import com.js.sheet.Model.ClientModel
import com.js.sheet.Model.EntryPanelModel
import com.js.sheet.R

import java.util.ArrayList

/**
 * Binds one row per entry in entryList, and getItemCount uses the same list, so row
 * count and data stay in step.
 */
class AccountClientDrawAdapters(private val context: Context, private val entryList: ArrayList<EntryPanelModel>, private val clientModels: ArrayList<ClientModel>) :
    RecyclerView.Adapter<AccountClientDrawAdapters.StudentsViewHolder>() {
    /**
     * Built once from the context and reused for every row that is inflated.
     */
    private val inflater: LayoutInflater = LayoutInflater.from(context)

    @SuppressLint("NotifyDataSetChanged")
    @NonNull
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): StudentsViewHolder {
        val view: View = inflater.inflate(R.layout.account_client_row_item, parent, false)
        return StudentsViewHolder(view)
    }

    @SuppressLint("SetTextI18n")
    override fun onBindViewHolder(holder: StudentsViewHolder, position: Int) {
        // Takes the bound holder out of RecyclerView's reuse pool, so a row's views and click
        // listener are not handed to another position.
        holder.setIsRecyclable(false)
        // getItemCount already returns 0 for an empty list, so this guard only matters if the list
        // is emptied without notifying the adapter.
        if (entryList.isNotEmpty()){
            val entry = entryList[position]
            // The serial number is 1-based, so position 0 shows "1".
            holder.tv_sl.text = "${position + 1}"
            holder.tv_name.text = entry.clientName

            holder.tv_game.text = entry.clientGame

            holder.tv_action.text = "Open"

            // total is stored as text. A value that does not parse becomes 0f, and the Float
            // prints with a decimal, so "12" shows as "12.0".
            val amount = entry.total.toFloatOrNull() ?: 0f

            // Negative totals are bold red and all others are bold green. For example, "-50" shows
            // as red "-50.0" and "0" as green "0.0".
            if (amount < 0) {
                holder.tv_amount.text = Html.fromHtml("<font color='red'><b>$amount</b></font>", Html.FROM_HTML_MODE_LEGACY)
            } else {
                holder.tv_amount.text = Html.fromHtml("<font color='#19633C'><b>$amount</b></font>", Html.FROM_HTML_MODE_LEGACY)
            }

            holder.tv_action.setOnClickListener {
                val bundle = Bundle()
                // The list is read from the static field when the row is tapped, not when it is
                // bound, so it carries whatever the field holds at that moment.
                val gameModels = ShowAllClientDrawActivity.Games_Selected_Draw
                bundle.putSerializable("ARRAYLIST", gameModels)

                val intent = Intent(context, OneClientData_Activity::class.java)
                // The entry travels as an Intent extra, so EntryPanelModel must be Serializable or
                // Parcelable for this overload to apply.
                intent.putExtra("EntryPanelModel", entry)
                intent.putExtra("BUNDLE", bundle)

                context.startActivity(intent)
            }
        }
    }

    override fun getItemCount(): Int {
        return entryList.size
    }
    class StudentsViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val tv_sl: TextView = itemView.findViewById(R.id.tv_sl)
        val tv_name: TextView = itemView.findViewById(R.id.tv_name)
        val tv_game: TextView = itemView.findViewById(R.id.tv_game)
        val tv_amount: TextView = itemView.findViewById(R.id.tv_amount)
        val tv_action: TextView = itemView.findViewById(R.id.tv_action)

    }
}
