/*
 * Lists saved entries as rows of client and game name, each with a delete icon. Tapping delete
 * opens a yes/no dialog. On yes, the entry is removed from the list the adapter shares with its
 * caller, and the whole remaining list is written as JSON under "Sheet" in the "Pref" preferences.
 * The RecyclerView is then told which row went away.
 */
package com.js.sheet.Adapters

import android.annotation.SuppressLint
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.Gson
import com.js.sheet.Model.EntryPanelModel
import com.js.sheet.R

class ShowPanelAdapters(private val context: Context, private val entryList: ArrayList<EntryPanelModel>) : RecyclerView.Adapter<ShowPanelAdapters.StudentsViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): StudentsViewHolder {
        val view = LayoutInflater.from(context)
            .inflate(R.layout.row_item, parent, false)
        return StudentsViewHolder(view)
    }

    @SuppressLint("SetTextI18n")
    override fun onBindViewHolder(holder: StudentsViewHolder, position: Int) {
        // This skips binding when the list has shrunk below a position that is still being bound.
        if (entryList.isEmpty()||position>=entryList.size) return
        val model:EntryPanelModel = entryList[position]
        holder.tvName.text =
            """Client Name : ${model.clientName}
Game Name : ${model.clientGame}"""

        // The listener captures the model rather than the position, because positions go stale
        // after deletions.
        holder.del.setOnClickListener {
            deleteItem(
                model
            )
        }
    }

    private fun deleteItem(model: EntryPanelModel) {
        AlertDialog.Builder(context)
            .setTitle("Delete Client")
            .setMessage("Are You Sure You Want To Delete This Client...?")
            .setPositiveButton("Yes") { dialog, _ ->
                // Look up the current index, since earlier deletions shift positions
                val index = entryList.indexOf(model)
                // indexOf relies on the model's equals; if the entry is no longer in the list,
                // nothing is removed or saved.
                if (index != -1) {
                    entryList.removeAt(index)
                    // The saved value is the full remaining list, so it replaces whatever was
                    // stored under "Sheet" before.
                    val json = Gson().toJson(entryList)
                    context.getSharedPreferences("Pref", Context.MODE_PRIVATE)
                        .edit()
                        .putString("Sheet", json)
                        .apply()
                    // Notifying the single removed index lets later rows shift up without
                    // rebinding the whole list.
                    notifyItemRemoved(index)
                }
                // The dialog closes whether or not an entry was found.
                dialog.dismiss()
            }.setNegativeButton("No") { dialog, _ ->
                dialog.dismiss()
            }.show()
    }

    override fun getItemCount(): Int {
        return entryList.size
    }

    class StudentsViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        val tvName: TextView
        val edit: ImageView
        val del: ImageView

        init {
            tvName = itemView.findViewById(R.id.tv_name)
            edit = itemView.findViewById(R.id.edit)
            del = itemView.findViewById(R.id.delete)
        }
    }
}
