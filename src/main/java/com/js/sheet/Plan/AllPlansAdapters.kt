/*
 * Binds each PlanModel to a plan_row_item row, showing its name, period and amount exactly as
 * stored. Tapping a row calls setPlan on the owning SelectPlanActivity. That activity is also the
 * inflation context, so the adapter can only be used inside that screen.
 */
package com.js.sheet.Plan

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.js.sheet.Model.PlanModel
import com.js.sheet.R

/**
 * Lists the plans; a tapped row is handed to SelectPlanActivity.setPlan.
 */
class AllPlansAdapters(
    private val context: SelectPlanActivity,
    private val planList: ArrayList<PlanModel>
) : RecyclerView.Adapter<AllPlansAdapters.ViewHolder>() {

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val tvName: TextView = itemView.findViewById(R.id.tv_name)
        val tvMonth: TextView = itemView.findViewById(R.id.tv_month)
        val tvAmount: TextView = itemView.findViewById(R.id.tv_amount)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(context).inflate(R.layout.plan_row_item, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val model = planList[position]
        holder.tvName.text = model.name
        holder.tvMonth.text = model.period
        holder.tvAmount.text = model.amount
        // The listener captures the model and position from this bind, so the position handed on
        // is the one at bind time and is not re-read on click.
        holder.itemView.setOnClickListener { context.setPlan(model, position) }
    }

    override fun getItemCount(): Int = planList.size
}
