package com.js.sheet

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/**
 * The app's start (not a test): Robolectric, the host here, launches ActivitySplash with the
 * ledger API stand-in running, lets the splash delay pass and prints where the app landed.
 * README: mvn -q test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner::class)
class AppStart {

    @Test
    fun start() {
        // Read only for its effect, so the ledger API is up before the splash makes any call.
        LedgerServer.stub
        println("ledger API stand-in at " + System.getProperty("ledger.api"))
        val splash = Robolectric.buildActivity(ActivitySplash::class.java).setup().get()
        // 2500 ms of looper time covers the splash delay. A longer delay leaves
        // nextStartedActivity null.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500))
        val next = shadowOf(splash).nextStartedActivity
        if (next == null) {
            println("The app stayed on ActivitySplash")
            return
        }
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(next.component!!.className) as Class<Activity>
        val screen = Robolectric.buildActivity(type, next).setup().get()
        // Lets the screen's first network replies arrive.
        Thread.sleep(500)
        // Runs the replies that were posted to the main looper during the sleep.
        shadowOf(Looper.getMainLooper()).idle()
        println("The app landed on " + type.simpleName + ":")
        printTexts(screen.window.decorView)
    }

    private fun printTexts(view: View) {
        // Hidden or gone views are skipped together with everything inside them.
        if (view.visibility != View.VISIBLE) return
        if (view is TextView) {
            // An empty field prints its hint in brackets. A view with neither text nor hint prints
            // nothing.
            val text = view.text.toString().ifEmpty { view.hint?.let { "[$it]" } ?: "" }
            if (text.isNotEmpty()) println("  " + view.javaClass.simpleName + ": " + text)
        }
        if (view is ViewGroup) for (i in 0 until view.childCount) printTexts(view.getChildAt(i))
    }
}
