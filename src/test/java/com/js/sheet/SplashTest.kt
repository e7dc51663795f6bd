/*
 * Checks where ActivitySplash sends the user: to login on a fresh install, to main or plan
 * selection by the stored validity, and to a closing dialog when no network is active.
 */
package com.js.sheet

import android.content.Context
import android.net.ConnectivityManager
import android.os.Looper
import com.js.sheet.Plan.SelectPlanActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration
import java.time.LocalDate

@RunWith(RobolectricTestRunner::class)
class SplashTest {

    private fun landing(): String? {
        val splash = Robolectric.buildActivity(ActivitySplash::class.java).setup().get()
        // The splash moves on only after a delay, so the main looper is idled for 2.5 seconds
        // before the next activity is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500))
        return splash.nextActivity()
    }

    @Test
    fun freshInstallLandsOnLogin() {
        assertEquals(Login_Screen::class.java.name, landing())
    }

    @Test
    fun storedLoginGoesByItsValidity() {
        storeLogin(LocalDate.now())
        assertEquals(MainActivity::class.java.name, landing())
        // A validity that ends today still counts as active; one day earlier it does not.
        storeLogin(LocalDate.now().minusDays(1))
        assertEquals(SelectPlanActivity::class.java.name, landing())
    }

    @Test
    fun noNetworkShowsDialogAndOkCloses() {
        val cm = app().getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // With no active network info, the splash treats the device as offline.
        shadowOf(cm).setActiveNetworkInfo(null)
        val splash = Robolectric.buildActivity(ActivitySplash::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500))
        val dialog = latestDialog()
        assertTrue(dialog.texts().contains("No Internet"))
        dialog.press()
        assertTrue(splash.isFinishing)
        // Pressing OK closes the splash without starting any activity.
        assertEquals(null, splash.nextActivity())
    }
}

@RunWith(RobolectricTestRunner::class)
class ShowSaveSheetTest {

    @Test
    fun opensOnItsEmptyGrid() {
        val screen = Robolectric.buildActivity(ShowSaveSheetActivity::class.java).setup().get()
        val grid = screen.findViewById<androidx.recyclerview.widget.RecyclerView>(R.id.RecyclerView)
        // The saved-sheet grid uses five columns and opens with no adapter.
        assertEquals(5, (grid.layoutManager as androidx.recyclerview.widget.GridLayoutManager).spanCount)
        assertEquals(null, grid.adapter)
    }
}
