/*
 * Lists the saved declared draws newest first, lets the user tick some or all of them, and opens
 * ShowAllClientDrawActivity for the ticked ones. Tick state lives in
 * AllGamesDrawForAccountAdapters.check_list, a shared list read by position, so check_list[i]
 * belongs to games_Draw[i]. loadData reloads clients and draws from preferences and rebuilds the
 * adapter on every onResume and on refreshData. The picked draws travel as a Serializable
 * ArrayList under "ARRAYLIST" inside a "BUNDLE" extra, the same keys the activity reads.
 */
package com.js.sheet.Fragments

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.js.sheet.Adapters.AllGamesDrawForAccountAdapters
import com.js.sheet.Model.ClientModel
import com.js.sheet.R

class ShowDrawDeclareFragment : Fragment() {

    private var layoutMainCard: View? = null
    private lateinit var recyclerView: RecyclerView
    private lateinit var check_all: CheckBox
    private lateinit var tv_open: TextView
    private val games_Draw = ArrayList<ClientModel>()
    private val games_Selected_Draw = ArrayList<ClientModel>()
    private val clientModels = ArrayList<ClientModel>()
    private var allGamesDrawAdapters: AllGamesDrawForAccountAdapters? = null

    companion object {
        /**
         * Static handles to this fragment's own total views, separate from
         * ShowAllClientDrawActivity.tv_grand_total; onCreateView sets them and loadData uses them.
         */
        var tv_grand_total: TextView? = null
        var layoutBottomTotal: LinearLayout? = null
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_show_draw_declare, container, false)

        (activity as? AppCompatActivity)?.supportActionBar?.title = "Accounts - Draw"

        recyclerView = view.findViewById(R.id.RecyclerView)
        tv_open = view.findViewById(R.id.tv_open)
        check_all = view.findViewById(R.id.check_all)
        tv_grand_total = view.findViewById(R.id.grand_total)
        layoutBottomTotal = view.findViewById(R.id.l1)

        recyclerView.layoutManager = LinearLayoutManager(requireContext())

        tv_open.setOnClickListener {
            // The selection is rebuilt from scratch on each tap. A position missing from
            // check_list counts as unticked, so a check_list shorter than games_Draw leaves the
            // remaining draws out.
            games_Selected_Draw.clear()
            for (i in 0 until games_Draw.size) {
                if (AllGamesDrawForAccountAdapters.check_list.getOrNull(i) == 1) {
                    games_Selected_Draw.add(games_Draw[i])
                }
            }
            // With nothing ticked, a toast is shown and no screen is opened.
            if (games_Selected_Draw.isNotEmpty()) {
                val intent = Intent(requireContext(), ShowAllClientDrawActivity::class.java)
                val extras = Bundle()
                extras.putSerializable("ARRAYLIST", games_Selected_Draw)
                intent.putExtra("BUNDLE", extras)
                startActivity(intent)
            } else {
                Toast.makeText(
                    requireContext(),
                    "First Select Any Draw",
                    Toast.LENGTH_SHORT
                ).show()
            }
        }

        // Overwrites check_list with one flag per draw, all 1 or all 0, then redraws the list;
        // with no draws it changes nothing.
        check_all.setOnCheckedChangeListener { buttonView, isChecked ->
            if (games_Draw.isNotEmpty()) {
                AllGamesDrawForAccountAdapters.check_list.clear()
                for (i in 0 until games_Draw.size) {
                    AllGamesDrawForAccountAdapters.check_list.add(if (isChecked) 1 else 0)
                }
                allGamesDrawAdapters?.notifyDataSetChanged()
            }
        }

        return view
    }

    // Reloads the data every time the screen is shown
    override fun onResume() {
        super.onResume()
        loadData()
    }

    /**
     * Public entry to the same reload that onResume runs.
     */
    fun refreshData() {
        loadData()
    }

    private fun loadData() {
        clientModels.clear()
        // These clients are also passed to the adapter built below.
        val prefs = requireActivity().getSharedPreferences("Pref", Context.MODE_PRIVATE)
        val response = prefs.getString("Clients", null)
        response?.let {
            val list = Gson().fromJson<ArrayList<ClientModel>>(it, object : TypeToken<List<ClientModel>>() {}.type)
            clientModels.addAll(list)
        }

        games_Draw.clear()
        val prefsAccount = requireActivity().getSharedPreferences("Account", Context.MODE_PRIVATE)
        val responseDeclare = prefsAccount.getString("Declare", null)
        responseDeclare?.let {
            val list = Gson().fromJson<ArrayList<ClientModel>>(it, object : TypeToken<List<ClientModel>>() {}.type)
            games_Draw.addAll(list)
            // Draws without a dateTime sort by addDate instead. The dd-MM-yyyy dates are compared
            // year first, then reversed so the latest comes first.
            games_Draw.sortWith { o1, o2 ->
                val date1 = o1.dateTime.ifEmpty { o1.addDate }.split("-").reversed().joinToString("-")
                val date2 = o2.dateTime.ifEmpty { o2.addDate }.split("-").reversed().joinToString("-")
                // For example, "05-03-2024" becomes "2024-03-05" and sorts after "2024-02-28"
                // (from "28-02-2024").
                date1.compareTo(date2)
            }
            games_Draw.reverse()
        }
        // A new adapter is built on each load instead of notifying the old one; the check_all
        // listener always calls the current one.
        allGamesDrawAdapters = AllGamesDrawForAccountAdapters(requireContext(), games_Draw, clientModels)
        recyclerView.adapter = allGamesDrawAdapters

        if (games_Draw.isEmpty()) {
            layoutBottomTotal?.visibility = View.GONE
            tv_grand_total?.text = "0"
            // Unticking here fires the check_all listener only if the box was ticked, and the
            // listener then does nothing because games_Draw is empty.
            check_all.isChecked = false
        } else {
            layoutBottomTotal?.visibility = View.VISIBLE
        }
    }
}
