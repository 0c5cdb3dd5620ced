package com.example.dendysegaemu

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.provider.Settings
import android.widget.EditText

/**
 * Полная версия: оплата через SDK ЮKassa, активация ключа и восстановление покупки через сервер
 * лицензий. Only a confirmation from that server records full access.
 */
object YooKassaLicenseFlow {
    interface Callback {
        fun success()
        fun failure(message: String)
    }

    private const val MOBILE_SDK_REQUEST_CODE = 6401

    /** Opens the payment SDK's screen; its answer comes back to the activity's onActivityResult. */
    @Suppress("DEPRECATION")
    fun startMobileSdkIfSupported(activity: Activity) {
        activity.startActivityForResult(
            Intent(activity, YooKassaPaymentActivity::class.java),
            MOBILE_SDK_REQUEST_CODE
        )
    }

    fun isMobileSdkRequest(requestCode: Int): Boolean = requestCode == MOBILE_SDK_REQUEST_CODE

    fun activate(activity: Activity, callback: Callback) {
        val input = EditText(activity).apply { hint = "Ключ активации" }
        AlertDialog.Builder(activity)
            .setTitle("Активировать ключ")
            .setView(input)
            .setPositiveButton("Активировать") { _, _ ->
                val key = input.text.toString().trim()
                if (key.isEmpty()) {
                    callback.failure("Введите ключ активации")
                } else {
                    confirm(activity, LicenseServer.activate(key, deviceId(activity)), callback)
                }
            }
            .setNegativeButton("Отмена", null)
            .show()
    }

    fun restore(activity: Activity, callback: Callback) {
        confirm(activity, LicenseServer.restore(deviceId(activity)), callback)
    }

    private fun confirm(activity: Activity, answer: LicenseServer.Answer, callback: Callback) {
        if (answer.confirmed) {
            EntitlementManager.recordConfirmed(activity)
            callback.success()
        } else {
            callback.failure(answer.message)
        }
    }

    private fun deviceId(activity: Activity): String =
        Settings.Secure.getString(activity.contentResolver, Settings.Secure.ANDROID_ID).orEmpty()
}
