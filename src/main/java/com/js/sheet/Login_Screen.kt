/*
 * Signs a user in with a phone number and password and stores the result in the "label"
 * preferences that ActivitySplash reads on later starts. A login request goes out asynchronously
 * through ApiClient. On success the user fields are saved, the device is registered, and
 * proceedToNext routes to the main screen or plan selection by the validity date. At startup the
 * screen also fetches company details, which fill the contact number used by the contact tap and
 * the payment preferences. The progress dialog is shown before the login request and dismissed on
 * each path that finishes it.
 */
package com.js.sheet

import android.app.ProgressDialog
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.provider.Settings
import android.text.Html
import android.text.TextUtils
import android.text.method.HideReturnsTransformationMethod
import android.text.method.PasswordTransformationMethod
import android.view.MotionEvent
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.edit
import androidx.core.net.toUri
import com.google.gson.JsonObject
import com.js.sheet.Plan.SelectPlanActivity
import com.js.sheet.network.ApiClient
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class Login_Screen : AppCompatActivity() {

    private lateinit var tvPhone: EditText
    private lateinit var tvPassword: EditText
    private lateinit var tvTerms: TextView
    private lateinit var tvWNum: TextView
    private lateinit var btnLogin: Button
    private lateinit var btnRegister: Button
    /**
     * Holds the toggle state, since the visibility can only be seen through the swapped
     * transformation method.
     */
    private var isPasswordVisible = false
    private lateinit var prefs: SharedPreferences
    private lateinit var progressDialog: ProgressDialog
    /**
     * Filled from ANDROID_ID, falling back to "UNKNOWN", and sent with the device registration
     * after login.
     */
    private var userMobileId: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        supportActionBar?.hide()
        setContentView(R.layout.activity_login_screen)
        prefs = getSharedPreferences("label", MODE_PRIVATE)

        userMobileId =
            Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID) ?: "UNKNOWN"

        // Views must be bound before the listeners are attached and before fetchCompanyDetails
        // writes into tvWNum.
        initViews()
        setupListeners()
        fetchCompanyDetails()
    }

    private fun initViews() {
        tvPhone = findViewById(R.id.tv_phone)
        tvPassword = findViewById(R.id.tv_password)
        btnLogin = findViewById(R.id.btn_login)
        btnRegister = findViewById(R.id.btn_register)
        tvWNum = findViewById(R.id.w_num)
        tvTerms = findViewById(R.id.tv_terms)

        // The &amp; entity renders as a plain ampersand, and the font tag colours the "Click here"
        // part.
        tvTerms.text = Html.fromHtml(
            "By login you are accepting our terms &amp; conditions. " +
                    "<font color='#2AD181'>Click here</font>",
            Html.FROM_HTML_MODE_LEGACY
        )

        // Not cancelable, so the user cannot dismiss it during a request, and only the network
        // callbacks close it.
        progressDialog = ProgressDialog(this).apply {
            setTitle("Login Your Account")
            setMessage("Please wait...")
            setCancelable(false)
        }
    }

    private fun setupListeners() {
        btnLogin.setOnClickListener { signIn() }
        btnRegister.setOnClickListener {
            startActivity(Intent(this, Register_Screen::class.java))
        }
        tvWNum.setOnClickListener {
            // Reads the number saved by fetchCompanyDetails, so the tap does nothing until that
            // call has succeeded at least once.
            val num = prefs.getString("comp_whatsapp", "")
            if (!num.isNullOrEmpty()) {
                val intent = Intent(
                    Intent.ACTION_VIEW,
                    "https://api.whatsapp.com/send?phone=+$num&text=Hi".toUri()
                )
                startActivity(intent)
            }
        }

        // Toggle password visibility when the end drawable is tapped
        tvPassword.setOnTouchListener { _, event ->
            if (event.action == MotionEvent.ACTION_UP) {
                // Index 2 of compoundDrawables is the right-hand drawable, and the tap counts only
                // when its x lies within that drawable's width of the field's right edge.
                val drawableEnd = tvPassword.compoundDrawables[2]
                if (drawableEnd != null && event.rawX >= (tvPassword.right - drawableEnd.bounds.width())) {
                    isPasswordVisible = !isPasswordVisible
                    if (isPasswordVisible) {
                        tvPassword.transformationMethod =
                            HideReturnsTransformationMethod.getInstance()
                        tvPassword.setCompoundDrawablesWithIntrinsicBounds(
                            0,
                            0,
                            R.drawable.ic_red_eye_24,
                            0
                        )
                    } else {
                        tvPassword.transformationMethod =
                            PasswordTransformationMethod.getInstance()
                        tvPassword.setCompoundDrawablesWithIntrinsicBounds(
                            0,
                            0,
                            R.drawable.ic_visibility_off_24,
                            0
                        )
                    }
                    // Swapping the transformation method moves the cursor, so it is put back at
                    // the end of the text.
                    tvPassword.setSelection(tvPassword.text.length)
                    // Returning true consumes the tap on the icon, while the false below lets the
                    // field handle other touches as usual.
                    return@setOnTouchListener true
                }
            }
            false
        }
    }

    /**
     * Stops at the first failing field and sets an error only on that field. For example, a
     * trimmed phone "98765" has length 5 and gets the 10-digit error, and the password is not
     * checked.
     */
    private fun validateInputs(): Boolean {
        val phone = tvPhone.text.toString().trim()
        val password = tvPassword.text.toString().trim()

        if (TextUtils.isEmpty(phone)) {
            tvPhone.error = "Please enter mobile number"; return false
        }
        if (phone.length != 10) {
            tvPhone.error = "Please enter valid 10-digit number"; return false
        }
        if (TextUtils.isEmpty(password)) {
            tvPassword.error = "Please enter password"; return false
        }
        return true
    }

    private fun signIn() {
        if (!validateInputs()) return
        // The values are trimmed the same way as in validateInputs, so the request sends exactly
        // what was validated.
        val phone = tvPhone.text.toString().trim()
        val password = tvPassword.text.toString().trim()

        progressDialog.show()
        ApiClient.getInstance().login(phone, password).enqueue(object : Callback<JsonObject> {
            override fun onResponse(call: Call<JsonObject>, response: Response<JsonObject>) {
                val body = response.body()
                // Success needs an HTTP success, a body, and a "status" field whose string is
                // "true", and anything else shows the authentication error.
                if (response.isSuccessful && body != null && body.get("status")?.asString == "true") {
                    val userId = body.get("userid")?.asString ?: ""
                    val userName = body.get("username")?.asString ?: ""
                    val validity = body.get("validity")?.asString ?: ""
                    // Missing plan_id defaults to "0", and created_at falls back to the "date"
                    // field and then to an empty string.
                    val planId = if (body.has("plan_id")) body.get("plan_id").asString else "0"
                    val createdAt =
                        if (body.has("created_at")) body.get("created_at").asString else if (body.has(
                                "date"
                            )
                        ) body.get("date").asString else ""
                    val currentDate = SimpleDateFormat(
                        "yyyy-MM-dd",
                        Locale.getDefault()
                    ).format(Date())
                    val sdf = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())

                    // Writing status "true" here is what lets ActivitySplash skip login next time,
                    // and validity feeds its date check.
                    prefs.edit {
                        putString("userid", userId); putString("username", userName)
                        putString("phone", phone); putString("password", password)
                        putString("validity", validity); putString("plan_id", planId)
                        putString("created_at", createdAt); putString("status", "true")
                        putString("Logged", "true")
                    }
                    // The outcome of the device registration is ignored: both callbacks continue
                    // with the same arguments, so login proceeds even if this call fails.
                    ApiClient.getInstance().setLoginDevice(phone, "1", userMobileId)
                        .enqueue(object : Callback<String> {
                            override fun onResponse(
                                call: Call<String>,
                                response: Response<String>
                            ) {
                                proceedToNext(validity, currentDate, sdf, userName)
                            }

                            override fun onFailure(call: Call<String>, t: Throwable) {
                                proceedToNext(validity, currentDate, sdf, userName)
                            }
                        })
                } else {
                    // The dialog is dismissed before the error dialog so the two do not stack.
                    progressDialog.dismiss()
                    showErrorDialog("Invalid Mobile Number or Password")
                }
            }

            // A transport failure shows the exception message and leaves the user on the login
            // screen to retry.
            override fun onFailure(call: Call<JsonObject>, t: Throwable) {
                progressDialog.dismiss()
                Toast.makeText(
                    this@Login_Screen,
                    "Network error: ${t.message}",
                    Toast.LENGTH_SHORT
                ).show()
            }
        })
    }

    /**
     * Uses the same rule as the splash: today before or equal to validity opens the main screen
     * with a welcome toast, and otherwise plan selection opens. NEW_TASK with CLEAR_TASK empties
     * the back stack, so back cannot return to login. If either date fails to parse, the catch
     * opens the main screen.
     */
    fun proceedToNext(
        validity: String,
        currentDate: String,
        sdf: SimpleDateFormat,
        userName: String
    ) {
        progressDialog.dismiss()
        try {
            val vDate = sdf.parse(validity)
            val cDate = sdf.parse(currentDate)
            if (cDate != null && vDate != null && (cDate.before(vDate) || cDate == vDate)) {
                Toast.makeText(this, "Welcome $userName", Toast.LENGTH_SHORT).show()
                val intent = Intent(this, MainActivity::class.java).apply {
                    flags =
                        Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                }
                startActivity(intent)
            } else {
                val intent = Intent(this, SelectPlanActivity::class.java).apply {
                    flags =
                        Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                }
                startActivity(intent)
            }
            finish()
        } catch (_: Exception) {
            val intent = Intent(this, MainActivity::class.java).apply {
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
            }
            startActivity(intent)
            finish()
        }
    }

    /**
     * Runs once from onCreate, and a failure is ignored, so the preferences keep whatever values
     * were saved earlier.
     */
    private fun fetchCompanyDetails() {
        ApiClient.getInstance().getCompanyDetails().enqueue(object : Callback<JsonObject> {
            override fun onResponse(call: Call<JsonObject>, response: Response<JsonObject>) {
                val body = response.body()
                if (response.isSuccessful && body != null) {
                    val whatsapp = body.get("comp_whatsapp")?.asString ?: ""
                    val upi = body.get("upi")?.asString ?: ""
                    // A missing upiswitch is stored as "0", while missing WhatsApp and UPI values
                    // are stored as empty strings.
                    val upiswitch = body.get("upiswitch")?.asString ?: "0"
                    prefs.edit {
                        putString("comp_whatsapp", whatsapp); putString("upi", upi); putString(
                            "upiswitch",
                            upiswitch
                        )
                    }
                    // Retrofit on Android delivers callbacks on the main thread, so the view can
                    // be updated directly here.
                    tvWNum.text = "+$whatsapp"
                }
            }

            override fun onFailure(call: Call<JsonObject>, t: Throwable) {}
        })
    }

    private fun showErrorDialog(msg: String) {
        // The null button listener means OK just closes the dialog and leaves the typed input in
        // place.
        AlertDialog.Builder(this).setTitle("Authentication Failed")
            .setMessage(msg).setPositiveButton("OK", null).show()
    }
}
