package com.js.sheet

import android.print.PrintAttributes
import android.print.PrintDocumentAdapter
import android.print.PrintJob
import android.print.PrintManager
import android.webkit.WebView
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowWebView

/** Robolectric has no print service: this records what the app hands to PrintManager. */
@Implements(PrintManager::class)
class PrintRecorder {
    @Implementation
    fun print(printJobName: String, documentAdapter: PrintDocumentAdapter?, attributes: PrintAttributes?): PrintJob? {
        jobs.add(printJobName)
        // There is no job, so code under test receives a null PrintJob.
        return null
    }

    companion object {
        /**
         * This list is shared by every test in the process and nothing here clears it.
         */
        val jobs = ArrayList<String>()
    }
}

/** Robolectric's WebView reports no page load; this one finishes each load, as on a device. */
@Implements(WebView::class)
class LoadingWebView : ShadowWebView() {
    init {
        performSuccessfulPageLoadClientCallbacks()
    }
}
