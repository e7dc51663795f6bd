/*
 * Backs a spinner-style list of game entries, where each row shows a name and, for most entries, a
 * delete icon. Tapping the icon opens a confirmation dialog. On OK, the entry is removed from the
 * shared in-memory list. Every remaining entry except index 0 is saved as JSON under "Games" in
 * the "Pref" preferences, and the list is redrawn. Index 0 is therefore never persisted.
 */
package com.js.sheet.Adapters

import android.content.Context
import android.content.SharedPreferences
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.google.gson.Gson
import com.js.sheet.Model.ClientModel
import com.js.sheet.R

class AllGamesAdapter(private val context: Context, private val gamemodels: ArrayList<ClientModel>) : BaseAdapter() {
    private val inflater: LayoutInflater = LayoutInflater.from(context)

    override fun getCount(): Int = gamemodels.size

    override fun getItem(position: Int): Any = gamemodels[position]

    override fun getItemId(position: Int): Long = position.toLong()

    /**
     * A convertView is reused when given; otherwise spinner_item is inflated.
     */
    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        val cv: View
        if (convertView == null) {
            cv = inflater.inflate(R.layout.spinner_item, parent, false)
        } else {
            cv = convertView
        }

            if(gamemodels.isNotEmpty()){
                if (position < gamemodels.size) {
                    val gamemodel = gamemodels[position]
                    // The views are looked up again on every call, since the holder is not stored
                    // on the row.
                    val holder = ViewHolder(cv)
                    holder.text.text = gamemodel.name
                    // The delete icon stays hidden for FD, GB, GL, DS and the select-sheet prompt,
                    // so these rows cannot be deleted from here.
                    if(gamemodel.name!="FD"&&gamemodel.name!="GB"&&gamemodel.name!="GL"&&gamemodel.name!="DS"&&gamemodel.name!=context.getString(R.string.Select_Sheet)){
                        holder.del.visibility = View.VISIBLE
                    }else{
                        holder.del.visibility = View.GONE
                    }

                    // The listener is replaced on each bind, so a reused row deletes the entry it
                    // was last bound to.
                    holder.del.setOnClickListener {
                        deleteGame(gamemodel, position)
                    }
                }
            }


        return cv
    }

    private fun deleteGame(model: ClientModel, position: Int) {
        val builder = AlertDialog.Builder(context)
        builder.setTitle(context.getString(R.string.Delete_Game))
        builder.setMessage(context.getString(R.string.game_delete_cnfrm_msg) + " " + model.name + " ?")
        builder.setPositiveButton(context.getString(R.string.ok)) { dialog, i ->

            gamemodels.removeAt(position)
            // index 0 is skipped when saving.
            val sublist = if (gamemodels.size > 1) {
                gamemodels.subList(1, gamemodels.size)
            } else {
                ArrayList()
            }

            val json = Gson().toJson(sublist)

            // The whole stored "Games" value is replaced by the current list.
            val sharedPreferences : SharedPreferences = context.getSharedPreferences("Pref", Context.MODE_PRIVATE)
            sharedPreferences.edit().putString("Games",json).apply()

            // Redraws so the remaining rows shift into place.
            notifyDataSetChanged()
            dialog.dismiss()
        }
        builder.setNegativeButton(context.getString(R.string.No)) { dialog, i ->
            dialog.dismiss()
        }
        builder.show()
    }

    private class ViewHolder(v: View) {
        val text: TextView = v.findViewById(R.id.text)
        val del: ImageView = v.findViewById(R.id.delete)
    }
}
