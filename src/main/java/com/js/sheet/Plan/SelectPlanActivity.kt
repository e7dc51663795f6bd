/*
 * Shows subscription plans fetched from the server and, when one is picked, either opens a UPI
 * payment app or a WhatsApp chat that asks the admin to activate it, depending on the stored
 * upiswitch and upi preferences. Shared state lives in the "label" SharedPreferences (validity,
 * phone, password, userid, comp_whatsapp and others), which every method reads directly. If the
 * stored validity was missing or past when the screen opened, a main-thread handler polls login
 * every 3 seconds while resumed, and moves on to MainActivity once the server reports a validity
 * of today or later. A UPI result containing SUCCESS calls updatePlan; a success reply clears
 * preferences and sends the user to Login_Screen.
 */
package com.js.sheet.Plan

import android.app.ProgressDialog
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Html
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.JsonObject
import com.js.sheet.Login_Screen
import com.js.sheet.MainActivity
import com.js.sheet.Model.PlanModel
import com.js.sheet.R
import com.js.sheet.network.ApiClient
import java.net.URLEncoder
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class SelectPlanActivity : AppCompatActivity() {

    private lateinit var recyclerView: RecyclerView
    private lateinit var prefs: SharedPreferences
    private lateinit var tvWNum: TextView
    private lateinit var tvTerms: TextView
    private lateinit var progressDialog: ProgressDialog

    /**
     * Filled only by fetchPlans, which clears it before copying in a non-empty server list, so a
     * failed fetch keeps the previous plans.
     */
    private val planList = ArrayList<PlanModel>()

    /**
     * Remembered by setPlan because the payment result carries no plan; while still null, a
     * successful UPI result does nothing.
     */
    private var selectedPlan: PlanModel? = null
    /**
     * Request code that onActivityResult matches to pick out the UPI payment result.
     */
    private val UPI_PAYMENT = 101

    private val checkHandler = Handler(Looper.getMainLooper())
    /**
     * Reposts itself after each run, so the login check repeats every 3000 ms until
     * removeCallbacks is called in onPause, onDestroy or goToMainActivity.
     */
    private val checkRunnable = object : Runnable {
        override fun run() {
            checkIfPlanUpdatedByAdmin()
            checkHandler.postDelayed(this, 3000)
        }
    }

    /**
     * Set once in onCreate and not changed afterwards; it alone decides whether polling starts and
     * whether a valid server date redirects to MainActivity.
     */
    private var wasExpiredOnOpen = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        supportActionBar?.hide()
        setContentView(R.layout.activity_select_plan)

        prefs = getSharedPreferences("label", MODE_PRIVATE)

        val currentValidity = prefs.getString("validity", "") ?: ""
        // For example, an empty or unparseable stored validity makes isPlanCurrentlyValid return
        // false, so polling is enabled.
        wasExpiredOnOpen = !isPlanCurrentlyValid(currentValidity)

        recyclerView = findViewById(R.id.RecyclerView)
        tvWNum = findViewById(R.id.w_num)
        tvTerms = findViewById(R.id.tv_terms)

        recyclerView.layoutManager = LinearLayoutManager(this)

        progressDialog = ProgressDialog(this).apply {
            setMessage("Loading Plans...")
            setCancelable(false)
        }

        tvTerms.text = Html.fromHtml(
            "By subscribing you accept our terms &amp; conditions. <font color='#2AD181'>Click here</font>",
            Html.FROM_HTML_MODE_LEGACY
        )

        val whatsapp = prefs.getString("comp_whatsapp", "")
        // The support number is shown and made clickable only when one is stored; otherwise tvWNum
        // has no click listener.
        if (!whatsapp.isNullOrEmpty()) {
            tvWNum.text = "+$whatsapp"
            tvWNum.setOnClickListener {
                openWhatsAppSupport("Hi, I need help regarding subscription.")
            }
        }

        fetchPlans()
    }

    override fun onResume() {
        super.onResume()
        if (wasExpiredOnOpen) {
            // Removing before posting keeps a single copy of the runnable queued across repeated
            // resumes, and post runs the first check at once instead of after 3 s.
            checkHandler.removeCallbacks(checkRunnable)
            checkHandler.post(checkRunnable)
        }
    }

    override fun onPause() {
        super.onPause()
        checkHandler.removeCallbacks(checkRunnable)
    }

    override fun onDestroy() {
        super.onDestroy()
        checkHandler.removeCallbacks(checkRunnable)
    }

    /**
     * Compares dates only. Today is formatted and parsed again to drop the time of day, so a
     * validity string equal to today's date parses to the same midnight, equality holds, and the
     * plan counts as valid on its last day. Empty or unparseable input gives false.
     */
    private fun isPlanCurrentlyValid(validityStr: String): Boolean {
        if (validityStr.isEmpty()) return false
        val sdf = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
        return try {
            val validityDate = sdf.parse(validityStr)
            val currentDate = sdf.parse(sdf.format(Date()))
            validityDate != null && currentDate != null &&
                (currentDate.before(validityDate) || currentDate == validityDate)
        } catch (e: Exception) { false }
    }

    private fun goToMainActivity() {
        // Stops polling first so no further login callback can start MainActivity a second time.
        checkHandler.removeCallbacks(checkRunnable)
        val intent = Intent(this, MainActivity::class.java).apply {
            // CLEAR_TASK together with NEW_TASK empties the back stack, so back from MainActivity
            // cannot return to this screen.
            flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
        }
        startActivity(intent)
        finish()
    }

    private fun checkIfPlanUpdatedByAdmin() {
        val phone = prefs.getString("phone", "") ?: ""
        val password = prefs.getString("password", "") ?: ""
        // Without stored credentials the check returns quietly, but the runnable still reschedules
        // itself.
        if (phone.isEmpty() || password.isEmpty()) return

        ApiClient.getInstance().login(phone, password).enqueue(object : Callback<JsonObject> {
            override fun onResponse(call: Call<JsonObject>, response: Response<JsonObject>) {
                // The reply can arrive after the activity has started finishing, so no prefs write
                // or navigation happens then.
                if (isFinishing || isDestroyed) return
                val body = response.body()
                if (response.isSuccessful && body != null) {
                    val status = body.get("status")?.asString
                    // Status is compared as the string "true", so a boolean or any other value is
                    // treated as not logged in.
                    if (status == "true") {
                        val serverValidity = body.get("validity")?.asString ?: ""
                        if (serverValidity.isNotEmpty()) {
                            // The newest server validity is saved even when it is still expired,
                            // so onBackPressed decides on up-to-date data.
                            prefs.edit().putString("validity", serverValidity).apply()
                            if (wasExpiredOnOpen && isPlanCurrentlyValid(serverValidity)) {
                                Toast.makeText(this@SelectPlanActivity, "Plan Activated Successfully!", Toast.LENGTH_SHORT).show()
                                goToMainActivity()
                            }
                        }
                    }
                }
            }
            // Failures are ignored; the next 3 s tick simply tries again.
            override fun onFailure(call: Call<JsonObject>, t: Throwable) {}
        })
    }

    private fun fetchPlans() {
        progressDialog.show()
        ApiClient.getInstance().getPlans().enqueue(object : Callback<List<PlanModel>> {
            override fun onResponse(call: Call<List<PlanModel>>, response: Response<List<PlanModel>>) {
                progressDialog.dismiss()
                val data = response.body()
                // A successful but empty list is handled like an error: the toast is shown and the
                // adapter is left unchanged.
                if (response.isSuccessful && !data.isNullOrEmpty()) {
                    planList.clear()
                    planList.addAll(data)
                    recyclerView.adapter = AllPlansAdapters(this@SelectPlanActivity, planList)
                } else {
                    Toast.makeText(this@SelectPlanActivity, "No Plans Available", Toast.LENGTH_SHORT).show()
                }
            }
            override fun onFailure(call: Call<List<PlanModel>>, t: Throwable) {
                progressDialog.dismiss()
                Toast.makeText(this@SelectPlanActivity, "Error: ${t.message}", Toast.LENGTH_SHORT).show()
            }
        })
    }

    // Pays via UPI when enabled, otherwise sends the plan request to the admin on WhatsApp
    fun setPlan(model: PlanModel, position: Int) {
        selectedPlan = model

        // UPI is used only when upiswitch is exactly "1" and a UPI id is stored; the default "0"
        // routes to WhatsApp.
        val upiSwitch = prefs.getString("upiswitch", "0") ?: "0"
        val upiId = prefs.getString("upi", "") ?: ""

        if (upiSwitch == "1" && upiId.isNotEmpty()) {
            payUsingUpi(model.amount, upiId, getString(R.string.app_name), "Subscription ${model.name}")
        } else {
            sendPlanRequestToWhatsApp(model)
        }
    }

    private fun sendPlanRequestToWhatsApp(model: PlanModel) {
        val adminNumber = prefs.getString("comp_whatsapp", "") ?: ""
        val userPhone = prefs.getString("phone", "") ?: ""
        val userName = prefs.getString("username", "User") ?: "User"
        val userId = prefs.getString("userid", "") ?: ""

        // This path checks for the admin number itself, because openWhatsAppSupport builds the
        // link even when the number is empty.
        if (adminNumber.isEmpty()) {
            Toast.makeText(this, "Admin contact not available. Please try later.", Toast.LENGTH_SHORT).show()
            return
        }

        // trimIndent strips the shared leading whitespace, and the blank lines stay as paragraph
        // breaks in the chat message.
        val message = """
            Hello Admin,
            I want to activate my subscription plan.
            
            👤 Name: $userName
            📱 Mobile: $userPhone
            🆔 User ID: $userId
            📦 Plan: ${model.name}
            💰 Amount: ₹${model.amount}
            
            Please provide payment details and activate my account.
        """.trimIndent()

        openWhatsAppSupport(message)
    }

    private fun openWhatsAppSupport(message: String) {
        val adminNumber = prefs.getString("comp_whatsapp", "") ?: ""
        try {
            // Form-encodes the text so spaces, newlines, emoji and the rupee sign survive as query
            // parameters.
            val encodedMsg = URLEncoder.encode(message, "UTF-8")
            // The number is stored without the "+" that tvWNum adds for display; any "+" is
            // removed so only digits go into the phone parameter.
            val cleanNumber = adminNumber.replace("+", "").trim()
            val uri = Uri.parse("https://api.whatsapp.com/send?phone=$cleanNumber&text=$encodedMsg")
            val intent = Intent(Intent.ACTION_VIEW, uri)
            startActivity(intent)
        } catch (e: Exception) {
            Toast.makeText(this, "WhatsApp is not installed or invalid number", Toast.LENGTH_SHORT).show()
        }
    }

    private fun payUsingUpi(amount: String, upiId: String, name: String, note: String) {
        // Each appendQueryParameter call encodes its value; the amount is sent as the plan's
        // string and the currency is fixed to INR.
        val uri = Uri.parse("upi://pay").buildUpon()
            .appendQueryParameter("pa", upiId)
            .appendQueryParameter("pn", name)
            .appendQueryParameter("tn", note)
            .appendQueryParameter("am", amount)
            .appendQueryParameter("cu", "INR")
            .build()

        val intent = Intent(Intent.ACTION_VIEW, uri)
        val chooser = Intent.createChooser(intent, "Pay With")

        if (chooser.resolveActivity(packageManager) != null) {
            // The result comes back to onActivityResult under the UPI_PAYMENT code.
            startActivityForResult(chooser, UPI_PAYMENT)
        } else {
            Toast.makeText(this, "No UPI app found on device", Toast.LENGTH_SHORT).show()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == UPI_PAYMENT) {
            // A missing result intent or extra becomes an empty string and falls through to the
            // failure toast.
            val response = data?.getStringExtra("response") ?: ""
            // Any response containing SUCCESS, in any letter case, is taken as a completed
            // payment.
            if (response.contains("SUCCESS", true) || response.contains("Status=SUCCESS", true)) {
                selectedPlan?.let { confirmPlanUpdate(it) }
            } else {
                Toast.makeText(this, "Payment Cancelled or Failed", Toast.LENGTH_SHORT).show()
            }
        }
    }

    private fun confirmPlanUpdate(model: PlanModel) {
        progressDialog.setMessage("Activating Plan...")
        progressDialog.show()

        // Falls back to "1" when no userid is stored.
        val userId = prefs.getString("userid", "1") ?: "1"
        // Today's date, in the same yyyy-MM-dd format that isPlanCurrentlyValid parses, is sent
        // along with the plan id and amount.
        val currentDate = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(Date())

        ApiClient.getInstance().updatePlan(userId, model.id, currentDate, model.amount)
            .enqueue(object : Callback<String> {
                override fun onResponse(call: Call<String>, response: Response<String>) {
                    progressDialog.dismiss()
                    val res = response.body()?.trim() ?: ""
                    // Success is judged by the trimmed body containing "success" in any case;
                    // anything else, including a null body, shows Update Failed.
                    if (res.contains("success", true)) {
                        AlertDialog.Builder(this@SelectPlanActivity)
                            .setTitle("Plan Activated")
                            .setMessage("Your plan has been updated. Please login again.")
                            .setPositiveButton("OK") { _, _ ->
                                prefs.edit().clear().apply()
                                // Preferences were cleared just before, so the user must log in
                                // again to load the new validity.
                                val intent = Intent(this@SelectPlanActivity, Login_Screen::class.java)
                                intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
                                startActivity(intent)
                                finish()
                            }
                            .setCancelable(false)
                            .show()
                    } else {
                        Toast.makeText(this@SelectPlanActivity, "Update Failed", Toast.LENGTH_SHORT).show()
                    }
                }
                override fun onFailure(call: Call<String>, t: Throwable) {
                    progressDialog.dismiss()
                    Toast.makeText(this@SelectPlanActivity, "Error: ${t.message}", Toast.LENGTH_SHORT).show()
                }
            })
    }

    override fun onBackPressed() {
        val validityStr = prefs.getString("validity", "") ?: ""
        // With a valid plan, back simply closes this screen; otherwise the session is wiped so an
        // expired user cannot go back to the app.
        if (isPlanCurrentlyValid(validityStr)) {
            finish()
        } else {
            prefs.edit().clear().apply()
            val intent = Intent(this, Login_Screen::class.java)
            intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
            startActivity(intent)
            finish()
        }
    }
}
