/*
 * Lets the user pick a game name from a spinner and record a dated sheet for it, storing both
 * lists as Gson JSON under the key "Games" in two SharedPreferences files. The game list is read
 * from "Pref", seeded with four defaults when absent, and always shown under a placeholder row;
 * sheets are read from "PrefGraw", newest first. onCreateView binds the views before
 * initDefaultGames, loadSpinnerGames and loadRecentSheets run, because the latter two assign
 * adapters to them. Each new sheet is written back with the full stored list and then reloaded, so
 * the RecyclerView shows it at once.
 */
package com.js.sheet.Fragments

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.Spinner
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.js.sheet.Adapters.AllGamesAdapter
import com.js.sheet.Adapters.AllGamesDrawAdapters
import com.js.sheet.Model.ClientModel
import com.js.sheet.R
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class GameFragment : Fragment() {

    private lateinit var spinner: Spinner
    private lateinit var recyclerView: RecyclerView
    private lateinit var btnCreate: Button
    private lateinit var ivWhatsApp: ImageView

    /**
     * Sheets loaded from "PrefGraw"; cleared and refilled on every load and also used for the
     * once-per-day check.
     */
    private val drawGameList = arrayListOf<ClientModel>()
    /**
     * Spinner entries, with the placeholder at index 0 ahead of the stored games.
     */
    private val defaultGames = arrayListOf<ClientModel>()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val v = inflater.inflate(R.layout.fragment_game, container, false)
        spinner = v.findViewById(R.id.spinner)
        btnCreate = v.findViewById(R.id.create)
        recyclerView = v.findViewById(R.id.RecyclerView)
        ivWhatsApp = v.findViewById(R.id.whatsApp)

        recyclerView.layoutManager = LinearLayoutManager(requireContext())

        initDefaultGames()
        loadSpinnerGames()
        loadRecentSheets() // Load existing sheets on open

        // Sheet creation
        btnCreate.setOnClickListener {
            // as? yields null when nothing is selected or the item is not a ClientModel, which the
            // check below treats like the placeholder.
            val selectedGame = spinner.selectedItem as? ClientModel

            // The placeholder is not a game
            if (selectedGame == null || selectedGame.name == getString(R.string.Select_Sheet)) {
                Toast.makeText(requireContext(), getString(R.string.Select_Sheet), Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }

            val locale = Locale.getDefault()
            // Dates are plain strings, so the check below matches only sheets stored with this
            // same day-month-year pattern.
            val currentDate = SimpleDateFormat("dd-MM-yyyy", locale).format(Date())

            // A sheet of the same name may be created only once per day
            val isAlreadyCreated = drawGameList.any {
                // Same name
                it.name.equals(selectedGame.name, ignoreCase = true) &&

                        // and today's date in addDate or dateTime
                        (it.addDate == currentDate || it.dateTime == currentDate)
            }

            if (isAlreadyCreated) {
                Toast.makeText(requireContext(), "You Can't Create Game More Then One of Same Name in One Day", Toast.LENGTH_LONG).show()
                return@setOnClickListener
            }

            // Create the sheet
            val newSheetId = System.currentTimeMillis().toString()
            val newSheet = ClientModel(
                name = selectedGame.name,
                addDate = currentDate,
                dateTime = currentDate,
                key = newSheetId // Store unique ID (Timestamp) in key field
            )

            // saveGameDraw rereads preferences rather than using drawGameList, so the write builds
            // on what is stored.
            saveGameDraw(newSheet)

            // Reset spinner
            spinner.setSelection(0)

            Toast.makeText(requireContext(), "Sheet Created Successfully", Toast.LENGTH_SHORT).show()
        }

        // WhatsApp Logic
        ivWhatsApp.setOnClickListener {
            // The number comes from the "label" file; when it is missing or empty the tap does
            // nothing.
            val sharedPreferences = requireActivity().getSharedPreferences("label", AppCompatActivity.MODE_PRIVATE)
            val whatsAppNumber = sharedPreferences.getString("comp_whatsapp", "")
            if (!whatsAppNumber.isNullOrEmpty()) {
                // A "+" is put before the stored number and the chat opens with the preset text
                // "Hi" through ACTION_VIEW.
                val url = "https://api.whatsapp.com/send?phone=+$whatsAppNumber&text=Hi"
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
            }
        }

        return v
    }

    // Reload sheets when coming back to this fragment
    override fun onResume() {
        super.onResume()
        loadRecentSheets()
    }

    /**
     * Rereads both lists and rebuilds both adapters; it needs the views bound by onCreateView
     * first, as they are lateinit.
     */
    fun refreshData() {
        initDefaultGames()
        loadSpinnerGames()
        loadRecentSheets()
    }

    private fun initDefaultGames() {
        defaultGames.clear()
        // The placeholder is only in memory and is never written to preferences.
        defaultGames.add(ClientModel(getString(R.string.Select_Sheet), "Nil", "Nil"))

        val pref = requireActivity().getSharedPreferences("Pref", AppCompatActivity.MODE_PRIVATE)
        val res = pref.getString("Games", null)

        // With no stored value the four defaults are saved, so later runs read them back instead
        // of recreating them.
        if (res == null) {
            val defaults = arrayListOf(
                ClientModel("DS", "", ""),
                ClientModel("FD", "", ""),
                ClientModel("GB", "", ""),
                ClientModel("GL", "", "")
            )
            pref.edit().putString("Games", Gson().toJson(defaults)).apply()
            defaultGames.addAll(defaults)
        } else {
            // The TypeToken gives Gson the element type, so entries come back as ClientModel
            // objects.
            val list = Gson().fromJson<ArrayList<ClientModel>>(res, object : TypeToken<List<ClientModel>>() {}.type)
            defaultGames.addAll(list)
        }
    }

    private fun loadSpinnerGames() {
        // A new adapter is set on each call, which resets the spinner to its first entry.
        spinner.adapter = AllGamesAdapter(requireContext(), defaultGames)
    }

    private fun loadRecentSheets() {
        drawGameList.clear()
        val pref = requireActivity().getSharedPreferences("PrefGraw", AppCompatActivity.MODE_PRIVATE)
        val res = pref.getString("Games", null)

        // With nothing stored the list stays empty, but the adapter is still set so the view shows
        // no rows.
        if (res != null) {
            val list = Gson().fromJson<ArrayList<ClientModel>>(res, object : TypeToken<List<ClientModel>>() {}.type)
            drawGameList.addAll(list)
        }
        recyclerView.adapter = AllGamesDrawAdapters(requireContext(), drawGameList)
    }

    private fun saveGameDraw(game: ClientModel) {
        val pref = requireActivity().getSharedPreferences("PrefGraw", AppCompatActivity.MODE_PRIVATE)
        val res = pref.getString("Games", null)

        val list = arrayListOf<ClientModel>()
        if (res != null) {
            val existingList = Gson().fromJson<ArrayList<ClientModel>>(res, object : TypeToken<List<ClientModel>>() {}.type)
            list.addAll(existingList)
        }

        // Add new sheet at top
        list.add(0, game)

        // apply() updates the in-memory preferences at once, so the loadRecentSheets call below
        // already reads the new list.
        pref.edit().putString("Games", Gson().toJson(list)).apply()

        // Update UI immediately
        loadRecentSheets()
    }
}
