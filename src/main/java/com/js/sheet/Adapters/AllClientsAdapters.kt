/*
 * One adapter serves two lists, selected by type. "Games" rows show a name, a delete icon and no
 * edit icon, and open EntryPanelActivity when tapped. "Clients" rows show a serial number, rates,
 * commissions and patti, with edit and delete icons. Edit taps go to the EventListener. Delete
 * asks for confirmation, removes the item from the shared list in place, and overwrites the JSON
 * stored in SharedPreferences "Pref" under the key equal to type. Deleting a client also drops
 * that client's records from the stored "Sheet" list. Any other type value binds only the name.
 */
package com.js.sheet.Adapters

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.annotation.NonNull
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.js.sheet.EntryPanelActivity
import com.js.sheet.Model.ClientModel
import com.js.sheet.Model.EntryPanelModel
import com.js.sheet.R

import java.util.ArrayList

class AllClientsAdapters(
    private val context: Context,
    private val clientModelArrayList: ArrayList<ClientModel>,
    private val type: String,
    private var listener: EventListener? = null
) : RecyclerView.Adapter<AllClientsAdapters.StudentsViewHolder>() {

    /**
     * Receives edit taps in Clients mode with the model and its bound position. If listener is
     * null, edit taps do nothing.
     */
    interface EventListener {
        fun onEvent(clientModel: ClientModel, position: Int)
    }

    @SuppressLint("NotifyDataSetChanged")
    @NonNull
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): StudentsViewHolder {
        val view: View = LayoutInflater.from(context).inflate(R.layout.client_row_item, parent, false)
        return StudentsViewHolder(view)
    }

    @SuppressLint("SetTextI18n")
    override fun onBindViewHolder(holder: StudentsViewHolder, position: Int) {
        if (clientModelArrayList.isEmpty()) return

        val clientModel = clientModelArrayList[position]
        holder.tvName.text = clientModel.name

        // type is matched as an exact, case-sensitive string.
        if (type == "Games") {
            holder.edit.visibility = View.GONE
            // These four game names never show a delete icon, so they cannot be removed from this
            // screen.
            if (clientModel.name == "FD" || clientModel.name == "GB" || clientModel.name == "GL" || clientModel.name == "DS") {
                holder.del.visibility = View.GONE
            } else {
                holder.del.visibility = View.VISIBLE
            }

            holder.itemView.setOnClickListener {
                val intent = Intent(context, EntryPanelActivity::class.java)
                intent.putExtra("gameModel", clientModel)
                intent.putExtra("type", "ms")
                context.startActivity(intent)
            }

            holder.del.setOnClickListener {
                deleteItem(clientModel, position, type)
            }
        } else if (type == "Clients") {
            holder.tvSl.text = "${position + 1}"
            holder.tvPairRate.text = "${clientModel.pair_rate}"
            holder.tvPairComission.text = "${clientModel.pair_comissio}"
            // The fractional part decides the format: 2.0f shows as "2" and 2.5f as "2.5".
            holder.tvInOutRate.text = if (clientModel.in_out_rate % 1 == 0f) "${clientModel.in_out_rate.toInt()}" else "${clientModel.in_out_rate}"
            holder.tvInOutComission.text = "${clientModel.in_out_commision}"
            holder.tvPatti.text = "${clientModel.patti}"

            holder.del.visibility = View.VISIBLE
            holder.del.setOnClickListener {
                deleteItem(clientModel, position, type)
            }

            holder.edit.setOnClickListener {
                listener?.onEvent(clientModel, position)
            }
        }
    }

    /**
     * Nothing changes until Yes is pressed. Pressing No only closes the dialog.
     */
    private fun deleteItem(clientModel: ClientModel, position: Int, itemType: String) {
        val builder = AlertDialog.Builder(context)
        builder.setTitle("Delete $itemType")
        // itemType goes straight into the prompt, so the title reads "Delete Games" or "Delete
        // Clients".
        builder.setMessage("${context.getString(R.string.game_delete_cnfrm_msg)} $itemType... ${clientModel.name} ?")
        builder.setPositiveButton(context.getString(R.string.Yes)) { dialog, _ ->
            val deletedName = clientModel.name
            // The name is captured above, before removal, so it can still be matched against the
            // sheet records afterwards. This mutates the same ArrayList the caller passed in, so
            // the caller's list shrinks too.
            clientModelArrayList.removeAt(position)
            // A full refresh rebinds every row, which renumbers the serials and refreshes the
            // positions captured by the click listeners.
            notifyDataSetChanged()

            // The whole remaining list replaces the stored value for this type, and apply() writes
            // it asynchronously.
            val json = Gson().toJson(clientModelArrayList)
            context.getSharedPreferences("Pref", Context.MODE_PRIVATE)
                .edit().putString(itemType, json).apply()

            if (itemType == "Clients") {
                val prefs = context.getSharedPreferences("Pref", Context.MODE_PRIVATE)
                // If no "Sheet" key is stored, no records are touched.
                val existingRecords = prefs.getString("Sheet", null)
                if (existingRecords != null) {
                    // The TypeToken supplies the generic list type that Gson needs in order to
                    // build EntryPanelModel objects.
                    val sheets = Gson().fromJson<ArrayList<EntryPanelModel>>(
                        existingRecords, object : TypeToken<List<EntryPanelModel>>() {}.type
                    )
                    // Every record whose clientName equals the deleted name exactly is removed,
                    // including those of any other client with the same name.
                    sheets.removeAll { it.clientName == deletedName }
                    prefs.edit().putString("Sheet", Gson().toJson(sheets)).apply()
                }
            }
            dialog.dismiss()
        }
        builder.setNegativeButton(context.getString(R.string.No)) { dialog, _ ->
            dialog.dismiss()
        }
        builder.show()
    }

    override fun getItemCount(): Int = clientModelArrayList.size

    /**
     * Looks up all nine views once per holder. Games rows read only the name, edit and delete
     * views.
     */
    class StudentsViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val tvName: TextView
        val edit: ImageView
        val del: ImageView
        val tvPairRate: TextView
        val tvPairComission: TextView
        val tvInOutRate: TextView
        val tvInOutComission: TextView
        val tvSl: TextView
        val tvPatti: TextView

        init {
            tvName = itemView.findViewById(R.id.tv_name)
            edit = itemView.findViewById(R.id.edit)
            del = itemView.findViewById(R.id.delete)
            tvPairComission = itemView.findViewById(R.id.tv_pair_comission)
            tvPairRate = itemView.findViewById(R.id.tv_pair_rate)
            tvInOutComission = itemView.findViewById(R.id.tv_in_out_comissiom)
            tvInOutRate = itemView.findViewById(R.id.tv_in_out_rate)
            tvPatti = itemView.findViewById(R.id.tv_patti)
            tvSl = itemView.findViewById(R.id.tv_sl)
        }
    }
}
