package com.js.sheet

import android.print.PrintAttributes
import android.print.PrintDocumentAdapter
import android.print.PrintJob
import android.print.PrintManager
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/** Robolectric has no print service: this records what the app hands to PrintManager. */
@Implements(PrintManager::class)
class PrintRecorder {
    @Implementation
    fun print(printJobName: String, documentAdapter: PrintDocumentAdapter?, attributes: PrintAttributes?): PrintJob? {
        jobs.add(printJobName)
        return null
    }

    companion object {
        val jobs = ArrayList<String>()
    }
}
