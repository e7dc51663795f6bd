/*
 * Lists the draws of an account in a RecyclerView, giving each row a serial number, name, date,
 * checkbox and net amount, and writes a grand total into ShowDrawDeclareFragment's static label.
 * Each amount comes from two JSON lists kept in SharedPreferences, the sheet entries and the
 * declared draws, matched against the draw's name and key and against the client list passed in.
 * All amounts are worked out together on the first bind and reused after that. Checkbox state
 * lives in the companion's check_list, one 0 or 1 per draw in list order, and it is reset whenever
 * an adapter is built.
 */
package com.js.sheet.Adapters

import android.content.Context
import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.js.sheet.Fragments.ShowDrawDeclareFragment
import com.js.sheet.Model.ClientModel
import com.js.sheet.Model.EntryPanelModel
import com.js.sheet.R

class AllGamesDrawForAccountAdapters(
    private val context: Context,
    private val draw_game_list: ArrayList<ClientModel>,
    private val clientModels: ArrayList<ClientModel>
) : RecyclerView.Adapter<AllGamesDrawForAccountAdapters.StudentsViewHolder>() {

    private val inflater: LayoutInflater = LayoutInflater.from(context)

    companion object {
        // Shared by every instance through the companion, so building a second adapter wipes the
        // ticks recorded by the first.
        var check_list = ArrayList<Int>()
    }

    // Each draw's amount is worked out once, so the grand total counts every draw, whichever rows
    // are bound.
    private val amounts: List<Float> by lazy { draw_game_list.map { drawAmount(it) } }
    private val grand_total: Float by lazy { amounts.fold(0f) { sum, amount -> sum + amount } }

    init {
        // Clearing and then filling one zero per draw keeps check_list's indices lined up with
        // draw_game_list, so each row starts unchecked.
        check_list.clear()
        for (i in draw_game_list.indices) {
            check_list.add(0)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): StudentsViewHolder {
        val view = inflater.inflate(R.layout.account_draw_row_item, parent, false)
        return StudentsViewHolder(view)
    }

    override fun onBindViewHolder(holder: StudentsViewHolder, position: Int) {
        if (draw_game_list.isEmpty()) return

        val drawGameModel = draw_game_list[position]
        holder.tv_sl.text = (position + 1).toString()
        holder.tv_name.text = drawGameModel.name
        holder.tv_date.text = drawGameModel.addDate

        // The listener is removed before isChecked is restored, so that restoring a recycled
        // holder does not write its old state into check_list at the new position.
        holder.checkBox.setOnCheckedChangeListener(null)
        // A position past the end of check_list shows as unchecked instead of throwing.
        holder.checkBox.isChecked = (check_list.getOrNull(position) ?: 0) == 1

        holder.checkBox.setOnCheckedChangeListener { _, isChecked ->
            if (position < check_list.size) {
                check_list[position] = if (isChecked) 1 else 0
            }
        }

        // Reading amounts forces the lazy list, so the first bind parses the preferences once per
        // draw and later binds only look up the result.
        val result = amounts[position]

        // Only negative values are red; zero and positive values use the green colour.
        if (result < 0) {
            holder.tv_amount.text = Html.fromHtml("<font color='red'><b>$result</b></font>", Html.FROM_HTML_MODE_LEGACY)
        } else {
            holder.tv_amount.text = Html.fromHtml("<font color='#19633C'><b>$result</b></font>", Html.FROM_HTML_MODE_LEGACY)
        }

        // The same total is written again on every bind; the safe call skips the write while the
        // fragment's static label is null.
        if (grand_total < 0) {
            ShowDrawDeclareFragment.tv_grand_total?.text = Html.fromHtml(
                context.getString(R.string.Grand_Total) + " = <font color='red'><b>$grand_total</b></font>", Html.FROM_HTML_MODE_LEGACY
            )
        } else {
            ShowDrawDeclareFragment.tv_grand_total?.text = Html.fromHtml(
                context.getString(R.string.Grand_Total) + " = <font color='#19633C'><b>$grand_total</b></font>", Html.FROM_HTML_MODE_LEGACY
            )
        }
    }

    /**
     * Returns the sum of matching sheet totals minus the sum of their deductions, or 0 when no
     * "Sheet" JSON is stored. An entry counts only if its clientGame and key2 equal the draw's
     * name and key and its clientName is found in clientModels; otherwise it adds nothing to
     * either sum.
     */
    private fun drawAmount(drawGameModel: ClientModel): Float {
        val gson = Gson()
        val sharedPrefSheet = context.getSharedPreferences("Pref", Context.MODE_PRIVATE)
        val responses = sharedPrefSheet.getString("Sheet", null)
        val sharedPrefDeclare = context.getSharedPreferences("Account", Context.MODE_PRIVATE)
        val responseDeclare = sharedPrefDeclare.getString("Declare", null)

        var all_t = 0f
        var all_sub_t = 0f

        if (responses != null) {
            val sheetList: ArrayList<EntryPanelModel> = gson.fromJson(
                responses,
                object : TypeToken<List<EntryPanelModel>>() {}.type
            )
            // With no "Declare" JSON the list is empty, so only commission and patti are deducted.
            val declaredDraws: ArrayList<ClientModel> = responseDeclare?.let {
                gson.fromJson(it, object : TypeToken<List<ClientModel>>() {}.type)
            } ?: arrayListOf()

            for (sheet in sheetList) {
                if (sheet.clientGame == drawGameModel.name && sheet.key2 == drawGameModel.key) {
                    val client = clientModels.find { it.name == sheet.clientName }
                    if (client != null) {
                        // A total that is not numeric counts as 0 and adds nothing.
                        val total = sheet.total.toIntOrNull() ?: 0
                        all_t += total.toFloat()
                        // Commission is a percentage of the total: a total of 200 at pair_comissio
                        // 10 gives 20.
                        val pair_comission = client.pair_comissio * total / 100f
                        var sub_t = pair_comission

                        val declared = declaredDraws.find {
                            it.name == sheet.clientGame && it.key == sheet.key2
                        }

                        if (declared != null) {
                            val declaredNum = declared.declare
                            // Pads single digits to two places, so 7 becomes "07" while 42 stays
                            // "42".
                            val declaredString = if (declaredNum.toString().length == 1)
                                "0$declaredNum" else declaredNum.toString()

                            // A declared n from 1 to 99 reads box n - 1, and 0 reads box 99; a
                            // missing box counts as 0 before pair_rate is applied.
                            val pair_profit = if (declaredNum != 0) {
                                client.pair_rate * (sheet.box.getOrNull(declaredNum - 1) ?: 0)
                            } else {
                                client.pair_rate * (sheet.box.getOrNull(99) ?: 0)
                            }

                            sub_t += pair_profit.toFloat()

                            // For "07", first is 0 and second is 7, which leads to boxes 119 and
                            // 106 below.
                            val first = declaredString.substring(0, 1).toIntOrNull() ?: 0
                            val second = declaredString.substring(1, 2).toIntOrNull() ?: 0

                            // Boxes 110..119 hold the first digit (0 at 119), 100..109 the second (0 at 109)
                            val first_sub_total = if (first == 0)
                                sheet.box.getOrNull(119) ?: 0
                            else
                                sheet.box.getOrNull(110 + first - 1) ?: 0

                            val second_sub_total = if (second == 0)
                                sheet.box.getOrNull(109) ?: 0
                            else
                                sheet.box.getOrNull(100 + second - 1) ?: 0

                            // Both digit boxes are summed before in_out_rate is applied, so a
                            // missing box adds 0.
                            val in_out = (first_sub_total + second_sub_total) * client.in_out_rate
                            sub_t += in_out.toFloat()
                        }

                        // Patti is taken from what remains after the earlier deductions: with
                        // total 200 and sub_t 20 the remainder is 180, patti 5 adds 9, and sub_t
                        // becomes 29.
                        val remaining_top = total - sub_t
                        val patti_profit = client.patti * remaining_top / 100f
                        sub_t += patti_profit

                        all_sub_t += sub_t
                    }
                }
            }
        }

        // For that single entry the result is 200 - 29 = 171, and it goes negative once the
        // deductions exceed the totals.
        return all_t - all_sub_t
    }

    override fun getItemCount(): Int {
        return draw_game_list.size
    }

    class StudentsViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val tv_name: TextView = view.findViewById(R.id.tv_name)
        val tv_date: TextView = view.findViewById(R.id.tv_date)
        val tv_sl: TextView = view.findViewById(R.id.tv_sl)
        val checkBox: CheckBox = view.findViewById(R.id.check)
        val tv_amount: TextView = view.findViewById(R.id.tv_amount)
    }
}
