package com.js.sheet

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import com.google.gson.JsonObject
import com.js.sheet.Plan.SelectPlanActivity
import com.js.sheet.network.ApiClient
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class PlanDetailsActivity : AppCompatActivity() {

    private lateinit var prefs: SharedPreferences
    private lateinit var tvPlanName: TextView
    private lateinit var tvCreatedAt: TextView
    private lateinit var tvExpiryDate: TextView
    private lateinit var tvDaysLeft: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_plan_details)

        // 🔙 Header setup
        val toolbar = findViewById<Toolbar>(R.id.plan_toolbar)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        toolbar.setNavigationOnClickListener { finish() }

        // 📱 Local SharedPreferences
        prefs = getSharedPreferences("label", Context.MODE_PRIVATE)

        // 💾 Assigning values from prefs
        val name = prefs.getString("username", "User") ?: "User"
        val phone = prefs.getString("phone", "-") ?: "-"
        val password = prefs.getString("password", "") ?: ""
        val planId = prefs.getString("plan_id", "0") ?: "0"
        val rawExpiryDate = prefs.getString("validity", "") ?: ""

// Created At date preference se read kiya
        val createdAt = prefs.getString("created_at", "") ?: ""

// UI Views mapping
        findViewById<TextView>(R.id.tv_detail_name).text = name
        findViewById<TextView>(R.id.tv_detail_phone).text = phone

// ID Mapping
        tvPlanName = findViewById(R.id.tv_detail_plan_id)
        tvCreatedAt = findViewById(R.id.tv_detail_created_at)
        tvExpiryDate = findViewById(R.id.tv_detail_expiry_date)
        tvDaysLeft = findViewById(R.id.tv_detail_days_left)

// Plan Name set karein
        tvPlanName.text = getPlanNameById(planId)

// Created Date ko display format mein set karein
        tvCreatedAt.text = formatDisplayDate(createdAt)

// Expiry information check karein
        updateUi(rawExpiryDate)

        // 🌐 Background Live date fetch trigger
        if (phone.isNotEmpty() && password.isNotEmpty()) {
            fetchLiveExpiryFromServer(phone, password)
        }

        // 📦 Renew Button logic
        findViewById<Button>(R.id.btn_renew_plan).setOnClickListener {
            startActivity(Intent(this, SelectPlanActivity::class.java))
        }
    }

    // Plan ID ko text names mein map karne ke liye
    private fun getPlanNameById(planId: String): String {
        // Trimmed IDs "0" and blank map to the trial. Unknown IDs show the raw value in brackets.
        return when (planId.trim()) {
            "0", "" -> "Free Trial"
            "1" -> "Silver Monthly"
            "2" -> "Gold Quarterly"
            "3" -> "Diamond Yearly"
            else -> "Subscription Plan ($planId)"
        }
    }

    // 📊 Date string se days count karke UI update karne ka function
    private fun updateUi(dateStr: String) {
        // Expiry text and day count always refresh together from the same string.
        tvExpiryDate.text = formatDisplayDate(dateStr)
        tvDaysLeft.text = calculateDays(dateStr)
    }

    // 🚀 Background Network Sync Check
    private fun fetchLiveExpiryFromServer(phone: String, pass: String) {
        ApiClient.getInstance().login(phone, pass).enqueue(object : Callback<JsonObject> {
            override fun onResponse(call: Call<JsonObject>, response: Response<JsonObject>) {
                // Only a successful call whose JSON "status" is the string "true" updates prefs
                // and the screen. Other replies and failures leave the cached values in place.
                if (response.isSuccessful && response.body() != null) {
                    val body = response.body()!!
                    if (body.get("status")?.asString == "true") {
                        val serverValidity = body.get("validity")?.asString ?: ""
                        // When the reply has no plan_id, "0" is stored, so the screen falls back
                        // to "Free Trial".
                        val serverPlanId = if (body.has("plan_id")) body.get("plan_id").asString else "0"

                        // Response se created_at (ya date) read karna
                        val serverCreatedAt = if (body.has("created_at")) body.get("created_at").asString else if (body.has("date")) body.get("date").asString else ""

                        val editor = prefs.edit()
                        // An empty validity is not stored, so the expiry cached earlier survives.
                        if (serverValidity.isNotEmpty()) editor.putString("validity", serverValidity)
                        editor.putString("plan_id", serverPlanId)

                        // Agar server se valid created date mili to usko bhi SharedPreferences memory mein sync karein
                        if (serverCreatedAt.isNotEmpty()) editor.putString("created_at", serverCreatedAt)
                        // apply() writes in the background. The views are set from the server
                        // values directly rather than read back from prefs.
                        editor.apply()

                        // Plan name update on screen
                        tvPlanName.text = getPlanNameById(serverPlanId)

                        // Created At text screen par server response wali date se update karein
                        if (serverCreatedAt.isNotEmpty()) {
                            tvCreatedAt.text = formatDisplayDate(serverCreatedAt)
                        }

                        // Screen date update
                        if (serverValidity.isNotEmpty()) updateUi(serverValidity)
                    }
                }
            }

            override fun onFailure(call: Call<JsonObject>, t: Throwable) {
                // Network failure par kuch nahi kiya jata
            }
        })
    }

    // 📅 Server date ko UI string style "dd MMMM yyyy" mein badalna
    private fun formatDisplayDate(rawDateStr: String): String {
        if (rawDateStr.isEmpty() || rawDateStr == "N/A" || rawDateStr == "-") return "-"
        try {
            // A space marks a value with a time part, so the longer pattern is chosen. Values that
            // fail to parse are shown unchanged instead of "-".
            val inputSdf = if (rawDateStr.contains(" ")) {
                SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
            } else {
                SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
            }
            val outputSdf = SimpleDateFormat("dd MMMM yyyy", Locale.getDefault())
            val date = inputSdf.parse(rawDateStr)
            return if (date != null) outputSdf.format(date) else rawDateStr
        } catch (e: Exception) {
            return rawDateStr
        }
    }

    /**
     * Returns a label, never a number, for the day count between today and the expiry date. Empty
     * input, "N/A", a null parse or any parse failure gives "0 Days Left".
     */
    private fun calculateDays(expiryDateStr: String): String {
        if (expiryDateStr.isEmpty() || expiryDateStr == "N/A") return "0 Days Left"
        // Only the date part is parsed, so "2024-05-10 18:00:00" still reads as 2024-05-10 because
        // parse ignores the trailing text.
        val sdf = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
        return try {
            val expDate = sdf.parse(expiryDateStr)
            // Today is formatted and parsed back so both dates sit at local midnight. Without
            // that, the time of day would cut the difference below a whole day and drop one from
            // the count.
            val curDate = sdf.parse(sdf.format(Date()))
            if (expDate != null && curDate != null) {
                val diff = expDate.time - curDate.time
                // DAYS.convert truncates toward zero. A one-hour shift on a daylight-saving day
                // turns 24 hours into 23, and that is counted as 0 days.
                val days = TimeUnit.DAYS.convert(diff, TimeUnit.MILLISECONDS)
                if (days > 0) "$days Days Left" else if (days == 0L) "Expires Today" else "Plan Expired"
            } else "0 Days Left"
        } catch (e: Exception) {
            "0 Days Left"
        }
    }
}
