package com.js.sheet

import android.content.Context
import android.net.ConnectivityManager

object NetworkUtil {

    /**
     * True when the system reports an active network that is connected.
     */
    @Suppress("DEPRECATION")
    fun isConnected(context: Context): Boolean {
        // A missing service, or one of another type, gives null, and null reads as not connected.
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
        return cm?.activeNetworkInfo?.isConnected == true
    }
}
