/*
 * Copies the first two characters of the edited text into two single-digit views after each edit,
 * clearing a view when no character is left for it.
 */
package com.js.sheet.Adapters

import android.text.Editable
import android.text.TextWatcher
import android.widget.TextView

internal class JodiDigitWatcher(
    private val tvDig1: TextView,
    private val tvDig2: TextView
) : TextWatcher {

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

    override fun afterTextChanged(s: Editable?) {
        val input = s.toString().trim()

        // Characters after the second are ignored, so "123" shows "1" and "2". The text is trimmed
        // first, so " 5" shows only "5".
        if (input.length >= 2) {
            // Take first two characters as Dig1 and Dig2
            tvDig1.text = input.substring(0, 1)
            tvDig2.text = input.substring(1, 2)
        } else if (input.length == 1) {
            tvDig1.text = input
            tvDig2.text = ""
        } else {
            tvDig1.text = ""
            tvDig2.text = ""
        }
    }
}
