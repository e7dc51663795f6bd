/*
 * Lets the user add and edit clients through a form and stores the whole list as JSON under
 * "Clients" in the "Pref" shared preferences. loadClients reads that JSON into clientModels and
 * hands the list to a new AllClientsAdapters. onEvent is the adapter's listener callback: it fills
 * the form and records which client is being edited. The Add button then either changes that
 * client in place or appends a new ClientModel. After either path it rewrites the stored JSON,
 * clears the form and tells the adapter to redraw.
 */
package com.js.sheet.Fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.js.sheet.Adapters.AllClientsAdapters
import com.js.sheet.Model.ClientModel
import com.js.sheet.R
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class ClientsFragment : Fragment() , AllClientsAdapters.EventListener {

    private lateinit var tvName: EditText
    private lateinit var  tvPairRate: EditText
    private lateinit var  tvPairComm: EditText
    private lateinit var  tvInOutRate: EditText
    private lateinit var  tvPatti: EditText
    private lateinit var  recyclerView: RecyclerView

    private lateinit var btnAdd: Button
    /**
     * Each save serializes this whole list. loadClients clears and refills it, so it always
     * mirrors the stored JSON after a load.
     */
    private val clientModels = arrayListOf<ClientModel>()
    private var allClientsAdapters: AllClientsAdapters? = null

    /**
     * A value of -1 means no edit is in progress. onEvent sets it, and a completed update resets
     * it.
     */
    private var selectedEditPosition = -1
    /**
     * Kept by identity, so the edited client can be found again after its index has moved.
     */
    private var selectedEditClient: ClientModel? = null


    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view =inflater.inflate(R.layout.fragment_clients, container, false)
        btnAdd = view.findViewById(R.id.add)
        tvName = view.findViewById(R.id.client_name)
        tvPairRate = view.findViewById(R.id.tv_pair_rate)
        tvPairComm = view.findViewById(R.id.tv_pair_comission)
        tvInOutRate = view.findViewById(R.id.tv_rate_in_out)
        tvPatti = view.findViewById(R.id.tv_patti)

        recyclerView = view.findViewById(R.id.RecyclerView)
        recyclerView.layoutManager = LinearLayoutManager(requireContext())
        btnAdd.setOnClickListener {
            val name = tvName.text.toString().trim()
            // An empty name stops here, before anything is changed or saved.
            if (name.isEmpty()) {
                tvName.error = "Client name required"
                return@setOnClickListener
            }

            val currentDate = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(Date())
            // Blank or non-numeric input becomes 0: "12a" gives 0. Only the in-out rate accepts a
            // fraction such as "1.5".
            val pairRate = tvPairRate.text.toString().toIntOrNull() ?: 0
            val pairComm = tvPairComm.text.toString().toIntOrNull() ?: 0
            val inOutRate = tvInOutRate.text.toString().toFloatOrNull() ?: 0f
            val patti = tvPatti.text.toString().toIntOrNull() ?: 0

            // A delete since Edit was tapped may have moved the client, so it is looked up again;
            // after a rebuilt view reloaded the list, it is not found and the form adds a client.
            if (selectedEditPosition != -1) selectedEditPosition = clientModels.indexOfFirst { it === selectedEditClient }
            if (selectedEditPosition != -1 && selectedEditPosition < clientModels.size) {
                val existingClient = clientModels[selectedEditPosition]
                // The fields are changed on the same object already in the list, so the list needs
                // no element replacement.
                existingClient.name = name
                existingClient.pair_rate = pairRate
                existingClient.pair_comissio = pairComm
                existingClient.in_out_rate = inOutRate
                existingClient.patti = patti
                Toast.makeText(requireContext(), "Client Updated Successfully", Toast.LENGTH_SHORT).show()
                // selectedEditClient stays set, but it is only used while the position is not -1.
                selectedEditPosition = -1
                btnAdd.text = "Add"
            } else {
                // addDate and dateTime both get the same day string with no time part.
                val newClient = ClientModel(
                    name = name,
                    addDate = currentDate,
                    dateTime = currentDate,
                    pair_rate = pairRate,
                    pair_comissio = pairComm,
                    in_out_rate = inOutRate,
                    patti = patti
                )

                clientModels.add(newClient)

                Toast.makeText(requireContext(), "Client Added", Toast.LENGTH_SHORT).show()
            }

            // The full list overwrites the previous "Clients" value. apply() writes in the
            // background.
            val json = Gson().toJson(clientModels)
            requireActivity()
                .getSharedPreferences("Pref", android.content.Context.MODE_PRIVATE)
                .edit()
                .putString("Clients", json)
                .apply()

            hideKeyboard()
            resetForm()
            // A single redraw covers both cases, whether one item changed or one was appended.
            allClientsAdapters?.notifyDataSetChanged()
        }

        loadClients()
        return  view
    }

    override fun onEvent(clientModel: ClientModel, position: Int) {
        selectedEditPosition = position
        selectedEditClient = clientModel
        tvName.setText(clientModel.name)
        tvName.setSelection(tvName.text.length)
        // A zero is shown as an empty field. Saving it unchanged maps the blank back to 0, so
        // values round-trip.
        tvPairRate.setText(if (clientModel.pair_rate != 0) clientModel.pair_rate.toString() else "")
        tvPairComm.setText(if (clientModel.pair_comissio != 0) clientModel.pair_comissio.toString() else "")
        tvInOutRate.setText(
            when {
                clientModel.in_out_rate == 0f -> ""
                clientModel.in_out_rate % 1f == 0f -> clientModel.in_out_rate.toInt().toString()  // 150f -> "150"
                else -> clientModel.in_out_rate.toString()                                        // 150.5f -> "150.5"
            }
        )
        tvPatti.setText(if (clientModel.patti != 0) clientModel.patti.toString() else "")
        btnAdd.text = "Update"
        // Focus has to land on the name field before showSoftInput, which targets the given view.
        tvName.requestFocus()
        showKeyboard(tvName)
    }
    private fun showKeyboard(view: View) {
        val imm = requireActivity().getSystemService(android.content.Context.INPUT_METHOD_SERVICE) as? InputMethodManager
        imm?.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT)
    }
    private fun hideKeyboard() {
        // If no view has focus, the keyboard is left as it is.
        val view = activity?.currentFocus
        if (view != null) {
            val imm = requireActivity().getSystemService(android.content.Context.INPUT_METHOD_SERVICE) as? InputMethodManager
            imm?.hideSoftInputFromWindow(view.windowToken, 0)
        }
    }


    private fun resetForm() {
        tvName.setText("")
        tvPairRate.setText("")
        tvPairComm.setText("")
        tvInOutRate.setText("")
        tvPatti.setText("")
        // Dropping focus means the following hideKeyboard and the next edit start from an
        // unfocused form.
        tvName.clearFocus()
    }


    private fun loadClients() {
        // The list outlives the view, so clearing first keeps a recreated view from adding saved
        // clients a second time.
        clientModels.clear()
        val prefs = requireActivity().getSharedPreferences("Pref", android.content.Context.MODE_PRIVATE)
        val res = prefs.getString("Clients", null)
        if (res != null) {
            val type = object : TypeToken<List<ClientModel>>() {}.type
            val savedClients: ArrayList<ClientModel> = Gson().fromJson(res, type)
            clientModels.addAll(savedClients)
        }
        // A new adapter is built on each load. The "Clients" argument is passed as is, and this
        // fragment receives its callbacks.
        allClientsAdapters = AllClientsAdapters(requireContext(), clientModels, "Clients", this)
        recyclerView.adapter = allClientsAdapters
    }

}
