/*
 * Shows one selected client's settlement for each entry row by combining the row's box amounts
 * with declared results and the client's rates. Declared results are parsed once from shared
 * preferences into a list and matched per row by game name and key. Each bind works out
 * commission, jodi, in/out and patti amounts, writes the row's final subtotal into the shared
 * static list, and shows the entry total minus that subtotal. Rows left unbound keep a subtotal of
 * 0.
 */
package com.js.sheet.Adapters

import android.annotation.SuppressLint
import android.content.Context
import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.Gson
import com.js.sheet.Model.ClientModel
import com.js.sheet.Model.EntryPanelModel
import com.js.sheet.R

class OneAccountClientAdapters(
    private val context: Context,
    private val entryList: ArrayList<EntryPanelModel>,
    private val selectedClient: ClientModel?
) : RecyclerView.Adapter<OneAccountClientAdapters.StudentsViewHolder>() {

    /**
     * Built once from the constructor context and reused for every row that is inflated.
     */
    private val inflater: LayoutInflater = LayoutInflater.from(context)
    
    // Declared results are read from preferences the first time they are needed
    private val decList: List<ClientModel> by lazy {
        val resDeclare = context.getSharedPreferences("Account", Context.MODE_PRIVATE).getString("Declare", null)
        // A missing, empty or malformed "Declare" string gives an empty list, so every row then
        // falls back to a declared number of 0.
        resDeclare?.takeIf { it.isNotEmpty() }?.let {
            try {
                // The type token carries List<ClientModel>, which Gson cannot get from a plain
                // class because of type erasure.
                Gson().fromJson(it, ClientListTypeToken().type)
            } catch (e: Exception) {
                emptyList()
            }
        } ?: emptyList()
    }

    /**
     * The list is shared by every adapter instance, so creating a new adapter resets subtotals
     * written by an earlier one.
     */
    companion object {

        // Static list to store subtotals for each item
        var sub_total_list: ArrayList<Float> = ArrayList()
    }

    init {
        // Fills one 0.0 slot per entry so that onBindViewHolder can write any bound position by
        // index.
        sub_total_list.clear()
        for (i in entryList.indices) {
            sub_total_list.add(0.0f)
        }
    }

    // onCreateViewHolder: Creates a new view holder instance
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): StudentsViewHolder {
        val view = inflater.inflate(R.layout.one_client_data_row_item, parent, false)
        return StudentsViewHolder(view)
    }

    // onBindViewHolder: Binds data to the view holder
    @SuppressLint("SetTextI18n")
    override fun onBindViewHolder(holder: StudentsViewHolder, position: Int) {
        // Agar list khali hai ya client select nahi kiya to return karein
        if (entryList.isEmpty() || selectedClient == null) return

        val model = entryList[position]
        // A total that is not a whole number, such as "12.5" or an empty string, counts as 0.
        val total = model.total.toIntOrNull() ?: 0

        // Commission
        val comPercent = selectedClient.pair_comissio
        // The result is a Float and is cut to a whole number for display, e.g. total 1000 at 5
        // gives 50.
        val comAmount = total * comPercent / 100f
        holder.tv_com.text = "$comPercent%"
        holder.tv_com_amount.text = comAmount.toInt().toString()

        // Jodi rate
        val foundDec = decList.firstOrNull { it.name == model.clientGame && it.key == model.key2 }
        // Takes the first declared result whose name equals the row's game and whose key equals
        // key2; with no match the declared number is 0.
        val decBoxNo = foundDec?.declare ?: 0
        // %02d: zero-pad to two digits
        val decStr = "%02d".format(decBoxNo)
        val pairRate = selectedClient.pair_rate
        // Declared 37 reads box[36] and declared 0 reads box[99]; an index outside the box list
        // gives 0.
        val boxValue = if (decBoxNo != 0) model.box.getOrNull(decBoxNo - 1) ?: 0 else model.box.getOrNull(99) ?: 0
        val jodiAmount = pairRate * boxValue
        holder.tv_jodi_num.text = "$pairRate( $decStr/$boxValue )"
        holder.tv_jodi_amount.text = jodiAmount.toInt().toString()

        // Inner/outer digits
        val inDigit = decStr.substring(0, 1).toIntOrNull()?: 0
        // The two characters of the padded string are the in and out digits, e.g. "37" gives in 3
        // and out 7, and "00" gives 0 and 0.
        val outDigit = decStr.substring(1, 2).toIntOrNull()?: 0

        // In digit 3 reads box[112]; in digit 0 reads box[119].
        val inBoxValue = if (inDigit == 0) model.box.getOrNull(119) ?: 0 else model.box.getOrNull(110 + inDigit - 1) ?: 0
        // Out digit 7 reads box[106]; out digit 0 reads box[109].
        val outBoxValue = if (outDigit == 0) model.box.getOrNull(109) ?: 0 else model.box.getOrNull(100 + outDigit - 1) ?: 0

        val inOutRate = selectedClient.in_out_rate
        val inOutAmount = (inBoxValue + outBoxValue) * inOutRate
        holder.tv_in_out_num.text = "$inOutRate( $inDigit/$inBoxValue, $outDigit/$outBoxValue )"
        holder.tv_in_out_amount.text = inOutAmount.toString()

        // Sub total and patti
        val subTotalBeforePatti = (comAmount + jodiAmount + inOutAmount)
        val pattiRate = selectedClient.patti
        // Patti is a percentage of what is left after the three amounts, e.g. total 1000, subtotal
        // 600 and patti 10 give 40, so the final subtotal is 640.
        val pattiAmount = (total - subTotalBeforePatti) * pattiRate / 100f
        holder.tv_patti_rate.text = "$pattiRate%"
        holder.tv_patti_amount.text = "%.2f".format(pattiAmount)
        val finalSubTotal = subTotalBeforePatti + pattiAmount
        // The guard stops a write outside the list if entries were added after the adapter was
        // built.
        if (position < sub_total_list.size) {
            sub_total_list[position] = finalSubTotal
        }

        // Texts
        val dateDisplay = model.lastModified.ifEmpty { model.addDate }
        // Shows lastModified when it is set and addDate when it is empty.
        holder.tv_detail.text = "${model.clientGame} Entry Total : $total ( $dateDisplay )"
        holder.tv_sub_total.text = "%.2f".format(finalSubTotal)

        // With the numbers above, 1000 − 640 gives 360.00, shown in green; any negative result is
        // shown in red.
        val finalDiff = total - finalSubTotal
        val formattedDiff = "%.2f".format(finalDiff)
        val sTotal = "%.2f".format(finalSubTotal)

        val diffText = if (finalDiff < 0) {
            "Final Amount : ( $total - $sTotal ) = <font color='red'><b>$formattedDiff</b></font>"
        } else {
            "Final Amount : ( $total - $sTotal ) = <font color='#19633C'><b>$formattedDiff</b></font>"
        }
        // The legacy HTML mode turns the font and bold tags into coloured, bold text in the
        // TextView.
        holder.tv_final_amount.text = Html.fromHtml(diffText, Html.FROM_HTML_MODE_LEGACY)
    }

    override fun getItemCount(): Int {
        return entryList.size
    }

    // ViewHolder class to hold references to views
    class StudentsViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        val tv_detail: TextView
        val tv_com: TextView
        val tv_com_amount: TextView
        val tv_jodi_num: TextView
        val tv_jodi_amount: TextView
        val tv_in_out_num: TextView
        val tv_in_out_amount: TextView
        val tv_sub_total: TextView
        val tv_final_amount: TextView
        val tv_patti_rate: TextView
        val tv_patti_amount: TextView

        // ViewHolder constructor initializing the views
        init {
            // The jodi text is bound to R.id.tv_jodt_rate in the row layout.
            tv_detail = itemView.findViewById(R.id.tv_detail)
            tv_com = itemView.findViewById(R.id.tv_com)
            tv_com_amount = itemView.findViewById(R.id.tv_com_amount)
            tv_jodi_num = itemView.findViewById(R.id.tv_jodt_rate)
            tv_jodi_amount = itemView.findViewById(R.id.tv_jodi_amount)
            tv_in_out_num = itemView.findViewById(R.id.tv_in_out_num)
            tv_in_out_amount = itemView.findViewById(R.id.tv_in_out_amount)
            tv_sub_total = itemView.findViewById(R.id.sub_total)
            tv_final_amount = itemView.findViewById(R.id.final_amount)
            tv_patti_rate = itemView.findViewById(R.id.tv_patti_rate)
            tv_patti_amount = itemView.findViewById(R.id.tv_patti_amount)
        }
    }
}
