/*
 * STAND-IN for the payment screen of the YooKassa payment SDK, which cannot be had here (a billing
 * service). YooKassaLicenseFlow starts it for a result; it shows nothing and finishes at once.
 * It always answers unpaid (RESULT_CANCELED); only a test's own call to answerPaidOnce() makes
 * the next start answer paid (RESULT_OK). A paid answer grants nothing by itself: full access
 * comes only from the licence server's confirmation.
 */
package com.example.dendysegaemu

import android.app.Activity
import android.os.Bundle
import androidx.annotation.VisibleForTesting

class YooKassaPaymentActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setResult(if (paidOnce) RESULT_OK else RESULT_CANCELED)
        paidOnce = false
        finish()
    }

    companion object {
        private var paidOnce = false

        @VisibleForTesting
        internal fun answerPaidOnce() {
            paidOnce = true
        }
    }
}
