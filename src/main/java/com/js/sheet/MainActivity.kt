/*
 * Gates the app's main screen on a stored login status and validity date, hosts three tabbed pages
 * in a ViewPager, and polls the server while the screen is visible. onCreate and onResume both run
 * isUserAuthorized first; a failure sends the user to login or plan selection and finishes this
 * activity. While resumed, a main-thread Handler repeats checkSingleDeviceAndSyncValidity every 3
 * seconds: one request compares the registered device ID with this device, and another logs in
 * again to refresh the stored validity date. The options menu shows a remaining-days badge and
 * actions that clear stored sheet data, log out, or append a sheet name to a JSON list in
 * preferences.
 */
package com.js.sheet

import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.view.Menu
import android.view.MenuItem
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import androidx.viewpager.widget.ViewPager

import com.google.android.material.tabs.TabLayout
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.reflect.TypeToken
import com.js.sheet.Fragments.AccountFragment
import com.js.sheet.Fragments.ClientsFragment
import com.js.sheet.Fragments.GameFragment
import com.js.sheet.Model.ClientModel
import com.js.sheet.Plan.SelectPlanActivity
import com.js.sheet.network.ApiClient

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class MainActivity : AppCompatActivity() {

    private lateinit var toolbar: Toolbar
    /**
     * Holds the keys status, validity, phone and password that the checks below read; kickToLogin
     * clears every key in it.
     */
    private lateinit var prefs: SharedPreferences
    /**
     * Set only in onCreateOptionsMenu, so it stays null until the menu exists, and the badge
     * update in Path B then does nothing.
     */
    private var tvBadgeRef: TextView? = null
    /**
     * Falls back to an empty string if the system returns null; compared case-insensitively with
     * the server's registered ID.
     */
    private var userMobileId: String = ""

    /**
     * Bound to the main looper, so the loop, the dialog and the preference reads all run on the UI
     * thread.
     */
    private val sessionHandler = Handler(Looper.getMainLooper())
    /**
     * Set once by showDeviceMismatchDialog and not cleared in this class, so after the first
     * mismatch every later check and dialog request returns early.
     */
    private var isDialogShowing = false

    // 3-second monitoring loop for device and validity checks
    private val sessionCheckRunnable = object : Runnable {
        // Re-posts itself after each check, so removeCallbacks is the only way the chain stops.
        // Each tick sends new requests whether or not earlier ones have answered.
        override fun run() {
            checkSingleDeviceAndSyncValidity()
            sessionHandler.postDelayed(this, 3000) // Executes every 3 seconds
        }
    }

    private lateinit var tabLayout: TabLayout
    private lateinit var viewPager: ViewPager

    /**
     * These default instances are replaced in onCreate when the FragmentManager already holds
     * restored pages.
     */
    private var gameFragment = GameFragment()
    private var clientsFragment = ClientsFragment()
    private var accountFragment = AccountFragment()

    /**
     * Indexed by tab position, so the order must match the addFragment calls. A fourth page
     * without a fourth icon would make icons[i] throw.
     */
    private val icons = intArrayOf(
        R.drawable.ic_games_24,
        R.drawable.ic_clientss,
        R.drawable.icon_acc
    )

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        prefs = getSharedPreferences("label", MODE_PRIVATE)

        // Capture the device's Android ID
        userMobileId = Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID) ?: ""

        // 1. Initial security audit verification
        if (!isUserAuthorized()) return

        toolbar = findViewById(R.id.toolbar)
        setSupportActionBar(toolbar)

        supportActionBar?.title = getString(R.string.app_name)

        tabLayout = findViewById(R.id.tab_layout)
        viewPager = findViewById(R.id.view_pager)

        // A recreated activity gets its pages back from the FragmentManager, and the pager shows
        // those, so the fields point at them.
        for (f in supportFragmentManager.fragments) when (f) {
            is GameFragment -> gameFragment = f
            is ClientsFragment -> clientsFragment = f
            is AccountFragment -> accountFragment = f
        }
        val pagerAdapter = ViewPagerAdapter(supportFragmentManager)

        // Insertion order fixes the positions 0, 1 and 2 that the icons array and onPageSelected
        // rely on.
        pagerAdapter.addFragment(gameFragment, "Sheet")
        pagerAdapter.addFragment(clientsFragment, "Clients")

        pagerAdapter.addFragment(accountFragment, "Accounts")

        viewPager.adapter = pagerAdapter
        // Builds one tab per adapter page using getPageTitle, so tabCount is 3 when the icon loop
        // runs.
        tabLayout.setupWithViewPager(viewPager)

        for (i in 0 until tabLayout.tabCount) {
            tabLayout.getTabAt(i)?.setIcon(icons[i])
        }

        viewPager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}

            override fun onPageSelected(position: Int) {
                when (position) {
                    // Position 0 uses the same title that was set on the toolbar at startup.
                    0 -> supportActionBar?.title = getString(R.string.app_name)
                    1 -> supportActionBar?.title = "Clients"
                    2 -> supportActionBar?.title = "Accounts"
                }
            }

            override fun onPageScrollStateChanged(state: Int) {}
        })
    }

    override fun onResume() {
        super.onResume()
        // 2. Re-audit every time user goes out and comes back
        if (!isUserAuthorized()) return

        // Removing first keeps a second resume from starting a parallel chain that would check
        // twice every 3 seconds.
        sessionHandler.removeCallbacks(sessionCheckRunnable)
        sessionHandler.post(sessionCheckRunnable) // Starts the tracking loop immediately

        invalidateOptionsMenu()
    }

    override fun onPause() {
        super.onPause()
        sessionHandler.removeCallbacks(sessionCheckRunnable) // Stop the loop when window is out of view
    }

    override fun onDestroy() {
        super.onDestroy()
        sessionHandler.removeCallbacks(sessionCheckRunnable)
    }

    /**
     * Checks the locally stored login status and validity date; sends the user to login or plan selection otherwise.
     */
    private fun isUserAuthorized(): Boolean {
        // Only the exact string "true" passes; a missing key reads as "false".
        val status = prefs.getString("status", "false") ?: "false"
        val validityStr = prefs.getString("validity", "") ?: ""

        if (status != "true" || validityStr.isEmpty()) {
            kickToLogin()
            return false
        }

        // Parsing the formatted current date drops the time of day, so both dates are midnights
        // and the comparison is by day. If validity equals today's date the user still passes; on
        // the next day currentDate is after it and the user is sent to plan selection.
        val sdf = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
        return try {
            val validityDate = sdf.parse(validityStr)
            val currentDate = sdf.parse(sdf.format(Date()))

            if (validityDate != null && currentDate != null &&
                (currentDate.before(validityDate) || currentDate == validityDate)
            ) {
                true
            } else {
                redirectToPlanActivity()
                false
            }
        } catch (e: Exception) {
            kickToLogin()
            false
        }
    }

    private fun redirectToPlanActivity() {
        // Stops the loop so no tick fires after this activity has finished.
        sessionHandler.removeCallbacks(sessionCheckRunnable)
        val intent = Intent(this, SelectPlanActivity::class.java)
        // Clearing the task means Back cannot return to this screen.
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        startActivity(intent)
        finish()
    }

    private fun kickToLogin() {
        sessionHandler.removeCallbacks(sessionCheckRunnable)
        // Wiping all keys makes the next isUserAuthorized call fail on status, so the user must
        // log in again.
        prefs.edit().clear().apply()
        val intent = Intent(this, Login_Screen::class.java)
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        startActivity(intent)
        finish()
    }

    /**
     * Checks the registered device ID against this device and syncs the validity date from the server.
     */
    private fun checkSingleDeviceAndSyncValidity() {
        // Skips the tick while the mismatch dialog is up or the activity is closing. The loop
        // itself keeps rescheduling.
        if (isDialogShowing || isFinishing || isDestroyed) return

        val phone = prefs.getString("phone", "") ?: ""
        val password = prefs.getString("password", "") ?: ""

        // Without a stored phone no request is sent, but the next tick still runs.
        if (phone.isEmpty()) return

        // Path A: Checks real-time physical device ID match verification
        ApiClient.getInstance().getMobileId(phone).enqueue(object : Callback<JsonObject> {
            override fun onResponse(call: Call<JsonObject>, response: Response<JsonObject>) {
                val body = response.body()
                if (response.isSuccessful && body != null) {
                    // The first of the four key names present wins. A response with none of them
                    // gives an empty ID, which never counts as a mismatch.
                    val registeredId = when {
                        body.has("device_id") -> body.get("device_id").asString
                        body.has("deviceid") -> body.get("deviceid").asString
                        body.has("mobile_id") -> body.get("mobile_id").asString
                        body.has("mobileID") -> body.get("mobileID").asString
                        else -> ""
                    }

                    if (registeredId.isNotEmpty() && !registeredId.equals(userMobileId, ignoreCase = true)) {
                        // Stops the loop before the dialog so no further checks are queued behind
                        // it.
                        sessionHandler.removeCallbacks(sessionCheckRunnable)
                        showDeviceMismatchDialog()
                    }
                }
            }
            // Network failures are ignored; the next tick simply tries again.
            override fun onFailure(call: Call<JsonObject>, t: Throwable) {}
        })

        // Path B: Silent date extension reconciliation query
        if (password.isNotEmpty()) {
            ApiClient.getInstance().login(phone, password).enqueue(object : Callback<JsonObject> {
                override fun onResponse(call: Call<JsonObject>, response: Response<JsonObject>) {
                    if (isFinishing || isDestroyed) return

                    val body = response.body()
                    if (response.isSuccessful && body != null) {
                        // A missing status key gives null, so the response is ignored.
                        val status = body.get("status")?.asString
                        if (status == "true") {
                            val serverValidity = body.get("validity")?.asString ?: ""

                            if (serverValidity.isNotEmpty()) {
                                val currentLocalValidity = prefs.getString("validity", "")
                                // Writes only when the value changed. isUserAuthorized on the next
                                // resume then judges against the server's date.
                                if (currentLocalValidity != serverValidity) {
                                    prefs.edit().putString("validity", serverValidity).apply()
                                }

                                val sdf = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
                                try {
                                    val expDate = sdf.parse(serverValidity)
                                    val curDate = sdf.parse(sdf.format(Date()))
                                    // Uses a strict after, so the expiry day itself is still
                                    // allowed, matching isUserAuthorized.
                                    if (expDate != null && curDate != null && curDate.after(expDate)) {
                                        redirectToPlanActivity()
                                        // Returning here skips the badge update because this
                                        // activity is finishing.
                                        return
                                    }
                                } catch (e: Exception) { e.printStackTrace() }

                                // Does nothing while tvBadgeRef is null, which is before the menu
                                // has been created.
                                runOnUiThread { tvBadgeRef?.text = getRemainingDaysText() }
                            }
                        }
                    }
                }
                override fun onFailure(call: Call<JsonObject>, t: Throwable) {}
            })
        }
    }

    private fun showDeviceMismatchDialog() {
        if (isFinishing || isDestroyed || isDialogShowing) return
        isDialogShowing = true

        AlertDialog.Builder(this)
            .setTitle("Session Expired")
            .setMessage("Your account logged in on another device.")
            .setCancelable(false)
            .setPositiveButton("OK") { _, _ ->
                kickToLogin()
            }
            .show()
    }

    /**
     * Counts whole days between today's midnight and the validity midnight. For a validity three
     * days ahead the difference is 3 × 86,400,000 ms, which gives "3 Days Left". The same day
     * gives 0 and "Today Left", and a past date gives a negative count and "Expired".
     */
    private fun getRemainingDaysText(): String {
        val validityStr = prefs.getString("validity", "") ?: ""
        if (validityStr.isEmpty()) return "0 Days Left"

        val sdf = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
        return try {
            val validityDate = sdf.parse(validityStr)
            val currentDate = sdf.parse(sdf.format(Date()))
            if (validityDate != null && currentDate != null) {
                val diffInMillis = validityDate.time - currentDate.time
                val days = TimeUnit.DAYS.convert(diffInMillis, TimeUnit.MILLISECONDS)
                if (days > 0) "$days Days Left" else if (days == 0L) "Today Left" else "Expired"
            } else "0 Days Left"
        } catch (e: Exception) { "0 Days Left" }
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.del, menu)
        // The menu may be null, and then no badge is bound.
        val validityItem = menu?.findItem(R.id.item_validity)
        val actionView = validityItem?.actionView

        if (actionView != null) {
            // Kept so the validity sync in Path B can refresh the badge text later.
            tvBadgeRef = actionView.findViewById(R.id.tv_badge_days)
            tvBadgeRef?.text = getRemainingDaysText()
            actionView.setOnClickListener {
                startActivity(Intent(this, PlanDetailsActivity::class.java))
            }
        }
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.itemId

        // Clears all of PrefGraw and Account but removes only the "Sheet" key from Pref, so the
        // "Games" list built by addNewCustomGame survives.
        if (id == R.id.clean) {
            AlertDialog.Builder(this)
                .setTitle("Delete Created Sheets")
                .setMessage("Are you sure you want to delete all created draw sheets, entries, and account results?")
                .setPositiveButton("Yes") { _, _ ->
                    val gamePrefsPrivate = getSharedPreferences("PrefGraw", MODE_PRIVATE)
                    gamePrefsPrivate.edit().clear().apply()

                    val gamePref = getSharedPreferences("Pref", MODE_PRIVATE)
                    gamePref.edit().remove("Sheet").apply()

                    val accPref = getSharedPreferences("Account", MODE_PRIVATE)
                    accPref.edit().clear().apply()

                    // These fields point at the pager's live instances, including restored ones,
                    // because onCreate reassigns them.
                    gameFragment.refreshData()
                    accountFragment.refreshData()

                    Toast.makeText(this, "All Draw Sheets & Accounts Deleted Successfully", Toast.LENGTH_SHORT).show()
                }
                .setNegativeButton("No", null)
                .show()
            return true
        }

        if (id == R.id.logout) {
            AlertDialog.Builder(this)
                .setTitle("Logout")
                .setMessage("Are you sure you want to logout?")
                .setPositiveButton("Yes") { _, _ ->
                    kickToLogin()
                }
                .setNegativeButton("No", null)
                .show()
            return true
        }

        if (id == R.id.enter_sheet) {
            val input = EditText(this)
            input.hint = "Enter Sheet Name"
            AlertDialog.Builder(this)
                .setTitle("Sheet Name")
                .setView(input)
                .setPositiveButton("Add") { _, _ ->
                    val name = input.text.toString().trim()
                    // Input is trimmed first, so a name made only of spaces is rejected.
                    if (name.isNotEmpty()) {
                        addNewCustomGame(name)
                    } else {
                        Toast.makeText(this, "Enter Sheet Name First", Toast.LENGTH_SHORT).show()
                    }
                }
                .setNegativeButton("Cancel", null)
                .show()
            return true
        }

        return super.onOptionsItemSelected(item)
    }

    /**
     * Reads the JSON list under "Games", appends a new ClientModel with empty second and third
     * fields, and writes the whole list back. A missing key starts an empty list, and repeated
     * names are added again as separate entries.
     */
    private fun addNewCustomGame(name: String) {
        val maingamePrefs = getSharedPreferences("Pref", MODE_PRIVATE)
        val gson = Gson()
        val res = maingamePrefs.getString("Games", null)
        val gameList = ArrayList<ClientModel>()

        if (res != null) {
            val type = object : TypeToken<List<ClientModel>>() {}.type
            val existing: ArrayList<ClientModel> = gson.fromJson(res, type)
            gameList.addAll(existing)
        }

        gameList.add(ClientModel(name, "", ""))

        val jsonString = gson.toJson(gameList)
        maingamePrefs.edit().putString("Games", jsonString).apply()

        gameFragment.refreshData()
        Toast.makeText(this, "Sheet Name Added", Toast.LENGTH_SHORT).show()
    }

    /**
     * With BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT only the visible page reaches RESUMED, and the
     * others stop at STARTED. FragmentPagerAdapter calls getItem only when no fragment with its
     * tag is already in the FragmentManager, which is why onCreate reuses restored instances.
     */
    class ViewPagerAdapter(fm: FragmentManager) : FragmentPagerAdapter(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
        private val fragmentList = ArrayList<Fragment>()
        private val fragmentTitleList = ArrayList<String>()

        override fun getItem(position: Int): Fragment = fragmentList[position]
        override fun getCount(): Int = fragmentList.size
        /**
         * Keeps the two lists parallel, so a title's index matches its page. All pages are added
         * in onCreate before the adapter is attached.
         */
        fun addFragment(fragment: Fragment, title: String) {
            fragmentList.add(fragment)
            fragmentTitleList.add(title)
        }
        override fun getPageTitle(position: Int): CharSequence = fragmentTitleList[position]
    }
}
