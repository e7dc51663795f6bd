/*
 * Hosts a ShowDrawDeclareFragment in this fragment's frame container and passes refresh requests
 * on to it, but only while this fragment is attached.
 */
package com.js.sheet.Fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.js.sheet.R

class AccountFragment : Fragment() {

    /**
     * One child instance per AccountFragment, so each view creation puts this same instance back
     * into the frame.
     */
    private val showDrawDeclareFragment =ShowDrawDeclareFragment()

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view=inflater.inflate(R.layout.fragment_account, container, false)

        childFragmentManager.beginTransaction().replace(R.id.frame,showDrawDeclareFragment).commit()
        return view
    }
    fun refreshData() {
        if (isAdded) {  // Only if fragment is attached
            showDrawDeclareFragment.refreshData()
        }
    }
}
