/*
 * Registers a new account in two network steps. Once the form passes its local checks,
 * verifyMobile is called first; register is called only if that reply is not "1", and it sends the
 * name, mobile, password and the device's ANDROID_ID. A non-cancelable progress dialog covers both
 * calls: signUp shows it once, and whichever callback ends the chain dismisses it. A successful
 * registration shows a toast and finishes the screen, a rejection shows an alert, and a network
 * failure shows a toast.
 */
package com.js.sheet

import android.app.ProgressDialog
import android.os.Bundle
import android.provider.Settings
import android.text.TextUtils
import android.widget.Button
import android.widget.EditText
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.google.gson.JsonObject
import com.js.sheet.network.ApiClient
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class Register_Screen : AppCompatActivity() {

    private lateinit var tvName: EditText
    private lateinit var tvPhone: EditText
    private lateinit var tvPassword: EditText
    private lateinit var btnRegister: Button
    private lateinit var btnLogin: Button
    private lateinit var progressDialog: ProgressDialog
    private var userMobileId: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        supportActionBar?.hide()
        setContentView(R.layout.activity_register_screen)

        // The ANDROID_ID is read once here and sent with the registration, falling back to
        // "UNKNOWN" when the system returns null.
        userMobileId =
            Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID) ?: "UNKNOWN"

        tvName = findViewById(R.id.tv_name)
        tvPhone = findViewById(R.id.tv_phone)
        tvPassword = findViewById(R.id.tv_password)
        btnRegister = findViewById(R.id.btn_register)
        btnLogin = findViewById(R.id.btn_login)

        progressDialog = ProgressDialog(this).apply {
            setTitle("Register Your Account")
            setMessage("Please wait...")
            setCancelable(false)
        }

        btnRegister.setOnClickListener { signUp() }
        // Login_Screen opened this screen, so finishing returns to it.
        btnLogin.setOnClickListener { finish() }
    }

    /**
     * Values are trimmed first, so a name made only of spaces counts as empty. The checks run in
     * order and stop at the first failure, so only one field shows an error at a time.
     */
    private fun validateInputs(): Boolean {
        val name = tvName.text.toString().trim()
        val phone = tvPhone.text.toString().trim()
        val password = tvPassword.text.toString().trim()

        if (TextUtils.isEmpty(name)) {
            tvName.error = "Please enter name"; return false
        }
        if (TextUtils.isEmpty(phone)) {
            tvPhone.error = "Please enter mobile number"; return false
        }
        // Only the length of the trimmed text is compared, so "92000" (5 characters) is refused
        // here.
        if (phone.length != 10) {
            tvPhone.error = "Please enter valid 10-digit number"; return false
        }
        if (TextUtils.isEmpty(password)) {
            tvPassword.error = "Please enter password"; return false
        }
        return true
    }

    private fun signUp() {
        // The fields are read again with the same trimming, so the values sent are the ones just
        // checked.
        if (!validateInputs()) return
        val name = tvName.text.toString().trim()
        val phone = tvPhone.text.toString().trim()
        val password = tvPassword.text.toString().trim()

        progressDialog.show()
        // "1" from verifymobile means the mobile is already registered.
        ApiClient.getInstance().verifyMobile(phone).enqueue(object : Callback<String> {
            override fun onResponse(call: Call<String>, response: Response<String>) {
                // A missing or unsuccessful body gives null here, which is not "1", so
                // registration goes ahead in that case too. The progress dialog stays up until
                // registerUser's callback closes it.
                if (response.body()?.trim() == "1") {
                    progressDialog.dismiss()
                    showErrorDialog("This mobile number is already registered")
                } else {
                    registerUser(name, phone, password)
                }
            }

            override fun onFailure(call: Call<String>, t: Throwable) {
                progressDialog.dismiss()
                Toast.makeText(this@Register_Screen, "Network error: ${t.message}", Toast.LENGTH_SHORT).show()
            }
        })
    }

    private fun registerUser(name: String, phone: String, password: String) {
        ApiClient.getInstance().register(name, phone, password, userMobileId)
            .enqueue(object : Callback<JsonObject> {
                override fun onResponse(call: Call<JsonObject>, response: Response<JsonObject>) {
                    progressDialog.dismiss()
                    val body = response.body()
                    // All three conditions must hold: an HTTP success code, a parsed body, and a
                    // "status" member whose string is "true". A missing status yields null and
                    // falls through to the failure dialog.
                    if (response.isSuccessful && body != null && body.get("status")?.asString == "true") {
                        Toast.makeText(this@Register_Screen, "Registered Successfully, please login", Toast.LENGTH_SHORT).show()
                        finish()
                    } else {
                        showErrorDialog("Registration failed, please try again")
                    }
                }

                override fun onFailure(call: Call<JsonObject>, t: Throwable) {
                    progressDialog.dismiss()
                    Toast.makeText(this@Register_Screen, "Network error: ${t.message}", Toast.LENGTH_SHORT).show()
                }
            })
    }

    /**
     * Used for both the already-registered case and a refused registration; the OK button only
     * closes the dialog.
     */
    private fun showErrorDialog(msg: String) {
        AlertDialog.Builder(this).setTitle("Registration Failed")
            .setMessage(msg).setPositiveButton("OK", null).show()
    }
}
