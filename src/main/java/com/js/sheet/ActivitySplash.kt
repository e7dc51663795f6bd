/*
 * Shows the splash layout, waits 2.5 seconds on the main looper and then chooses the next screen.
 * With no network it shows a blocking dialog whose button closes the app's screen. Without the
 * stored "true" status in the "label" preferences it opens login. Otherwise it compares the stored
 * validity date with today and opens the main screen or plan selection. The handler is shared by
 * onCreate and onDestroy, so a pending jump is dropped once the activity is destroyed.
 */
package com.js.sheet

import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.js.sheet.Plan.SelectPlanActivity
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class ActivitySplash : AppCompatActivity() {
    /**
     * Bound to the main looper, so the delayed routing runs on the UI thread, where dialogs can be
     * shown and activities started.
     */
    private val handler = Handler(Looper.getMainLooper())

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        supportActionBar?.hide()
        setContentView(R.layout.activity_splash)

        // The delay is 2500 ms, and the routing runs once per onCreate.
        handler.postDelayed({
            checkStatusAndNavigate()
        }, 2500)
    }

    override fun onDestroy() {
        super.onDestroy()
        // A user who left the splash screen is not sent on after the delay.
        handler.removeCallbacksAndMessages(null)
    }

    /**
     * The checks run in a fixed order: network, then login status, then validity date, and the
     * first one that fails decides the screen.
     */
    private fun checkStatusAndNavigate() {
        // Check internet connection first
        if (!NetworkUtil.isConnected(this)) {
            AlertDialog.Builder(this)
                .setTitle(getString(R.string.no_internet))
                .setMessage(getString(R.string.no_net_msg))
                .setPositiveButton(getString(R.string.ok)) { dialog, _ ->
                    dialog.dismiss()
                    finish() // Close the screen when there is no internet
                }
                .setCancelable(false) // User must acknowledge
                .show()

            // The toast appears together with the dialog, and the return keeps the activity open
            // until the user taps the button.
            Toast.makeText(this, getString(R.string.no_internet), Toast.LENGTH_SHORT).show()
            return
        }

        // These are the same preferences file and keys that Login_Screen writes after a successful
        // login.
        val prefs: SharedPreferences = getSharedPreferences("label", MODE_PRIVATE)
        val status = prefs.getString("status", "false")

        // Only the exact string "true" counts, and a missing key reads as "false".
        if (status != "true") {
            startActivity(Intent(this, Login_Screen::class.java))
            finish()
            return
        }

        // Today is formatted and then parsed back with the same pattern, which drops the time of
        // day, so both dates land on midnight and a validity equal to today's string still passes
        // the equality test.
        val currentDateStr = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(Date())
        val validityStr = prefs.getString("validity", "") ?: ""
        val sdf = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())

        try {
            if (validityStr.isNotEmpty()) {
                val validityDate = sdf.parse(validityStr)
                val currentDate = sdf.parse(currentDateStr)

                if (currentDate != null && validityDate != null &&
                    (currentDate.before(validityDate) || currentDate == validityDate)
                ) {
                    startActivity(Intent(this, MainActivity::class.java))
                } else {
                    startActivity(Intent(this, SelectPlanActivity::class.java))
                }
            } else {
                startActivity(Intent(this, SelectPlanActivity::class.java))
            }
        } catch (e: Exception) {
            e.printStackTrace()
            val login = Intent(this, Login_Screen::class.java)
            startActivity(login)
        }
        // Reached after every branch of the try, so the back button never returns to the splash.
        finish()
    }
}
