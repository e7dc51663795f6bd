package com.js.sheet

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.os.Looper
import android.provider.Settings
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.content.edit
import com.google.gson.Gson
import com.js.sheet.Model.ClientModel
import com.js.sheet.Model.EntryPanelModel
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import stubs.LedgerApiStub
import java.net.URL
import java.nio.file.Path
import java.time.Duration
import java.time.LocalDate

/**
 * The ledger API stand-in, started once for the test JVM, and the app pointed at it.
 */
object LedgerServer {
    val stub = LedgerApiStub(Path.of("stubs"))

    init {
        // As on a device: Retrofit and OkHttp see an Android VM and deliver replies on the main looper.
        System.setProperty("java.vm.name", "Dalvik")
        val port = stub.start(0)
        System.setProperty("ledger.api", "http://127.0.0.1:$port/api/")
    }
}

/** Runs the main looper until the condition holds (network replies arrive on it), or fails after five seconds. */
fun waitUntil(condition: () -> Boolean) {
    val end = System.currentTimeMillis() + 5000
    while (true) {
        // The clock moves too, so frames are drawn and the screens' timers run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        if (condition()) return
        check(System.currentTimeMillis() < end) { "timed out" }
        Thread.sleep(10)
    }
}

/** Registers a user with the stand-in over HTTP, as Register_Screen would; returns the new userid. */
fun registerUser(mobile: String, password: String = "pw", device: String = "device-a"): String {
    LedgerServer.stub
    val api = System.getProperty("ledger.api")
    val reply = URL(api + "Register.php?a=Ravi&b=$mobile&c=$password&d=$device").readText()
    URL(api + "check.php?a=$mobile&b=1&c=$device").openConnection().let { (it as java.net.HttpURLConnection).requestMethod = "POST"; it.inputStream.readBytes() }
    return Regex("\"userid\":\"(\\d+)\"").find(reply)!!.groupValues[1]
}

fun deviceOf(mobile: String): String = URL(System.getProperty("ledger.api") + "mobileid.php?a=$mobile").readText()

fun app(): Context = RuntimeEnvironment.getApplication()

fun setDeviceId(id: String) {
    Settings.Secure.putString(app().contentResolver, Settings.Secure.ANDROID_ID, id)
}

/** Stores a login in the "label" preferences as Login_Screen does; no phone means no session check. */
fun storeLogin(validity: LocalDate, phone: String = "", password: String = "") {
    app().getSharedPreferences("label", Context.MODE_PRIVATE).edit {
        putString("status", "true"); putString("validity", validity.toString())
        putString("phone", phone); putString("password", password)
        putString("username", "Ravi"); putString("userid", "7")
    }
}

fun label(key: String): String? = app().getSharedPreferences("label", Context.MODE_PRIVATE).getString(key, null)

fun latestDialog(): Dialog = ShadowDialog.getLatestDialog()

fun latestDialogOrNull(): Dialog? = ShadowDialog.getLatestDialog()

fun Dialog.texts(): String {
    val out = StringBuilder()
    fun walk(v: android.view.View) {
        if (v is TextView) out.append(v.text).append('|')
        if (v is android.view.ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
    }
    walk(window!!.decorView)
    return out.toString()
}

fun Dialog.press(which: Int = DialogInterface.BUTTON_POSITIVE) {
    (this as AlertDialog).getButton(which).performClick()
    shadowOf(Looper.getMainLooper()).idle()
}

/** The example of the issues: client Amit (pair 90, commission 10, in/out 9, patti 5) with one saved
 * sheet of the draw, total 200: box 12 = 100, box 34 = 50, Bahar 2 (box 102) = 30, Andar 1 (box 111) = 20. */
fun storeExample(draw: ClientModel) {
    val client = ClientModel("Amit", "2026-01-01", "2026-01-01", 90, 10, 9f, 0, 5)
    val boxes = ArrayList(List(120) { 0 })
    boxes[11] = 100; boxes[33] = 50; boxes[101] = 30; boxes[110] = 20
    val sheet = EntryPanelModel("Amit", draw.name, "2026-01-01", "2026-01-01", "200", boxes, "", draw.key)
    app().getSharedPreferences("Pref", Context.MODE_PRIVATE).edit {
        putString("Clients", Gson().toJson(listOf(client))); putString("Sheet", Gson().toJson(listOf(sheet)))
    }
}

/** FileProvider keeps the folders it resolved in a static cache, while each test has its own cache folder. */
fun forgetFileProviderRoots() {
    (androidx.core.content.FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
}

fun Activity.nextActivity(): String? = shadowOf(this).nextStartedActivity?.component?.className
