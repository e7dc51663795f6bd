/*
 * Lists draw games in a RecyclerView and lets the user declare a number for each game. Declared
 * games are stored as a JSON list under "Declare" in the "Account" preferences and are matched by
 * both name and key. Each bind re-reads that list to choose red or normal styling. The dialog
 * either saves the number with a freshly computed amount at the front of the list, or removes the
 * entry, and then calls notifyItemChanged so the row rebinds with the new style.
 */
package com.js.sheet.Adapters

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.LayoutInflater
import android.view.ViewGroup
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.js.sheet.EntryPanelActivity
import com.js.sheet.Model.ClientModel
import com.js.sheet.Model.EntryPanelModel
import com.js.sheet.R

class AllGamesDrawAdapters(
    private val context: Context,
    private val draw_game_list: ArrayList<ClientModel>
) : RecyclerView.Adapter<AllGamesDrawAdapters.StudentsViewHolder>() {

    /**
     * Caches the views of one game_row_item row so that binding does not look them up again.
     */
    class StudentsViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val tvName: TextView = itemView.findViewById(R.id.tv_game_name)
        val tvAction: TextView = itemView.findViewById(R.id.tv_action)
        val tvDate: TextView = itemView.findViewById(R.id.tv_date)
        val tvSl: TextView = itemView.findViewById(R.id.tv_sl)
        val declareImg: ImageView = itemView.findViewById(R.id.declare_img)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): StudentsViewHolder {
        val view = LayoutInflater.from(context).inflate(R.layout.game_row_item, parent, false)
        return StudentsViewHolder(view)
    }

    override fun onBindViewHolder(holder: StudentsViewHolder, position: Int) {
        // When the list is not empty, position comes from getItemCount, so the index below is in
        // range.
        if (draw_game_list.isEmpty()) return

        val model = draw_game_list[position]
        // The serial number is 1-based: position 0 shows "1".
        holder.tvSl.text = (position + 1).toString()
        holder.tvName.text = model.name
        holder.tvDate.text = model.addDate

        // The declared list is read and parsed again on every bind, so a save made in the dialog
        // shows up as soon as notifyItemChanged rebinds the row.
        val sharedPreferences = context.getSharedPreferences("Account", Context.MODE_PRIVATE)
        val declareListJson = sharedPreferences.getString("Declare", null)

        if (declareListJson != null) {
            val gson = Gson()
            val type = object : TypeToken<List<ClientModel>>() {}.type
            val declaredList: ArrayList<ClientModel> = gson.fromJson(declareListJson, type)

            // A game counts as declared only when both name and key match; the same name with
            // another key is treated as undeclared.
            val declaredItem = declaredList.find { it.name == model.name && it.key == model.key }

            if (declaredItem != null) {
                // Copies the stored number onto this row's model, so the model passed to
                // EntryPanelActivity and to the dialog carries it.
                model.declare = declaredItem.declare
                val redColor = ContextCompat.getColor(context, R.color.red)

                holder.tvAction.setTextColor(redColor)
                holder.tvName.setTextColor(redColor)
                holder.tvDate.setTextColor(redColor)
                holder.tvSl.setTextColor(redColor)

                (holder.itemView as? CardView)?.setCardBackgroundColor(Color.parseColor("#FFF5F5"))
                holder.tvAction.background = ContextCompat.getDrawable(context, R.drawable.openshape5)
                holder.tvSl.background = ContextCompat.getDrawable(context, R.drawable.openshape5)
                holder.declareImg.setImageResource(R.drawable.declare_img_red)
            } else {
                // Row views are recycled, so every branch must set all colours, backgrounds and
                // icons, or a reused view would keep a previous row's red style.
                setNormalStyle(holder)
            }
        } else {
            setNormalStyle(holder)
        }

        holder.tvAction.text = context.getString(R.string.Open)

        // Open EntryPanelActivity and pass game details
        holder.tvAction.setOnClickListener {
            val intent = Intent(context, EntryPanelActivity::class.java).apply {
                // This putExtra overload needs ClientModel to be Serializable or Parcelable.
                putExtra("gameModel", model)
                putExtra("type", "ms")
            }
            context.startActivity(intent)
        }

        // Show declare dialog
        holder.declareImg.setOnClickListener {
            // The position captured at bind time is the one later given to notifyItemChanged.
            showCustomDeclareDialog(model, position)
        }
    }

    /**
     * Resets each property that the declared branch changes.
     */
    private fun setNormalStyle(holder: StudentsViewHolder) {
        val tealColor = ContextCompat.getColor(context, R.color.teal_700)
        holder.tvAction.setTextColor(Color.parseColor("#212121"))
        holder.tvName.setTextColor(tealColor)
        holder.tvDate.setTextColor(Color.parseColor("#666666"))
        holder.tvSl.setTextColor(tealColor)
        (holder.itemView as? CardView)?.setCardBackgroundColor(Color.WHITE)
        holder.tvAction.background = ContextCompat.getDrawable(context, R.drawable.openshape)
        holder.tvSl.background = ContextCompat.getDrawable(context, R.drawable.openshape3)
        holder.declareImg.setImageResource(R.drawable.declare_icon)
    }

    private fun showCustomDeclareDialog(model: ClientModel, position: Int) {
        val dialogView = LayoutInflater.from(context).inflate(R.layout.declate_item_dialoge, null)

        val etJodiNum = dialogView.findViewById<EditText>(R.id.tv_jodi_num)
        val tvDig1 = dialogView.findViewById<TextView>(R.id.tv_jodi_dig1)
        val tvDig2 = dialogView.findViewById<TextView>(R.id.tv_jodi_dig2)
        val btnDeclare = dialogView.findViewById<TextView>(R.id.tv_declare)
        val btnUndeclare = dialogView.findViewById<TextView>(R.id.tv_undeclare)
        val btnCancel = dialogView.findViewById<TextView>(R.id.tv_cancel)

        val dialog = AlertDialog.Builder(context).setView(dialogView).create()
        // A transparent window background lets the dialog layout's own shape show instead of the
        // default dialog frame.
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        // Load previous number if any
        val sharedPreferences = context.getSharedPreferences("Account", Context.MODE_PRIVATE)
        val declaredJson = sharedPreferences.getString("Declare", null)
        if (declaredJson != null) {
            val gson = Gson()
            val type = object : TypeToken<List<ClientModel>>() {}.type
            val list: ArrayList<ClientModel> = gson.fromJson(declaredJson, type)
            // Pre-fills an existing declaration: 7 becomes "07" through %02d and 0 shows "00". A
            // three-digit value such as 100 fills the field, but the length check leaves the digit
            // boxes unset.
            list.find { it.name == model.name && it.key == model.key }?.let { declared ->
                val numStr = if (declared.declare == 0) "00" else String.format("%02d", declared.declare)
                etJodiNum.setText(numStr)
                if (numStr.length == 2) {
                    tvDig1.text = numStr.substring(0, 1)
                    tvDig2.text = numStr.substring(1, 2)
                }
            }
        }

        // The watcher is attached after the pre-fill, so the setText above does not trigger it,
        // which is why the digit boxes are filled by hand there.
        etJodiNum.addTextChangedListener(JodiDigitWatcher(tvDig1, tvDig2))

        // Declare button
        btnDeclare.setOnClickListener {
            val numStr = etJodiNum.text.toString().trim()
            if (numStr.isEmpty()) {
                etJodiNum.error = "Required"
                return@setOnClickListener
            }

            // Text that does not parse as an integer becomes 0, which is stored the same as "00".
            val newDeclare = numStr.toIntOrNull() ?: 0
            model.declare = newDeclare
            // The amount is computed after declare is assigned, because calculateDrawAmount reads
            // draw.declare.
            model.amount = calculateDrawAmount(model).toString()


            val sharedPrefs = context.getSharedPreferences("Account", Context.MODE_PRIVATE)
            val existingJson = sharedPrefs.getString("Declare", null)

            // With nothing stored yet, declaring starts a new list, so the game becomes its first
            // entry.
            val declareList = if (existingJson != null) {
                Gson().fromJson<ArrayList<ClientModel>>(
                    existingJson,
                    object : TypeToken<List<ClientModel>>() {}.type
                )
            } else ArrayList()

            // Remove old if same
            declareList.removeAll { it.name == model.name && it.key == model.key }

            // Add new at top
            declareList.add(0, model)

            // Save
            sharedPrefs.edit().putString("Declare", Gson().toJson(declareList)).apply()

            // By this point the list has had any older entry for this name and key replaced by the
            // model at index 0. Rebinding then re-reads the list and turns the row red.
            notifyItemChanged(position)
            Toast.makeText(context, "Declared: $numStr", Toast.LENGTH_SHORT).show()
            dialog.dismiss()
        }

        // Undeclare
        btnUndeclare.setOnClickListener {
            val sharedPrefs = context.getSharedPreferences("Account", Context.MODE_PRIVATE)
            val existingJson = sharedPrefs.getString("Declare", null)

            // With no stored list there is nothing to remove, so the dialog only closes.
            if (existingJson != null) {
                val declareList = Gson().fromJson<ArrayList<ClientModel>>(
                    existingJson,
                    object : TypeToken<List<ClientModel>>() {}.type
                )

                declareList.removeAll { it.name == model.name && it.key == model.key }
                sharedPrefs.edit().putString("Declare", Gson().toJson(declareList)).apply()

                // The row's style depends only on whether the game is in the stored list, not on
                // this value, because 0 is also a number that can be declared.
                model.declare = 0
                notifyItemChanged(position)
                Toast.makeText(context, "Undeclared Successfully", Toast.LENGTH_SHORT).show()
            }
            dialog.dismiss()
        }

        btnCancel.setOnClickListener { dialog.dismiss() }
        dialog.show()
    }

    /**
     * Sums a net amount over every sheet entry whose clientGame and key2 match the draw. Each
     * entry's net is its total minus the client's commission percentage minus pair_rate times the
     * box stake for the declared number. For example, total 1000, commission 10, box value 5 and
     * rate 90 give 1000 - 100 - 450 = 450.
     */
    private fun calculateDrawAmount(draw: ClientModel): Float {
        var grandTotal = 0f

        // Load ClientModel
        val prefs = context.getSharedPreferences("Pref", Context.MODE_PRIVATE)
        val clientJson = prefs.getString("Clients", null)

        val clientModels = mutableListOf<ClientModel>()
        if (clientJson != null) {
            val gson = Gson()
            val type = object : TypeToken<List<ClientModel>>() {}.type
            clientModels.addAll(gson.fromJson(clientJson, type))
        }

        // Load EntryPanelModels (Sheet)
        val sheetJson = prefs.getString("Sheet", null)
        if (sheetJson != null) {
            val gson = Gson()
            val type = object : TypeToken<List<EntryPanelModel>>() {}.type
            val sheets: List<EntryPanelModel> = gson.fromJson(sheetJson, type)

            for (sheet in sheets) {
                if (sheet.clientGame == draw.name && sheet.key2 == draw.key) {
                    // Find matching client
                    val client = clientModels.find { it.name == sheet.clientName }
                    if (client != null) {
                        // A total that is not numeric counts as 0, so that entry adds only minus
                        // its winnings.
                        val total = sheet.total.toIntOrNull() ?: 0
                        val comAmount = (client.pair_comissio * total) / 100

                        // Declared number 0 is stored in the last box slot
                        val declaredNum = draw.declare
                        // A number n in 1..100 reads box[n-1], so 37 reads box[36]. Any value
                        // outside 0..100 pays no winnings.
                        val boxVal = when  {
                            declaredNum in 1..100 -> sheet.box[declaredNum - 1]
                            declaredNum == 0 -> sheet.box[99]
                             else -> 0
                        }
                        val winningAmount = client.pair_rate * boxVal

                        // The net can be negative when winnings exceed the entry's takings after
                        // commission, which lowers the grand total.
                        val netAmount = total - comAmount - winningAmount
                        grandTotal += netAmount
                    }
                }
            }
        }

        // Returns 0 when either preference is missing or no sheet entry matches.
        return grandTotal
    }


    /**
     * The count is read live from the list, so the caller must notify the adapter after changing
     * it.
     */
    override fun getItemCount() = draw_game_list.size

}
