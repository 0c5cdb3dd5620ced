package com.example.dendysegaemu

import android.app.Activity
import android.app.AlertDialog
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

/** Runs what is due on the main looper. */
fun idle() = shadowOf(Looper.getMainLooper()).idle()

/** Idles the main looper until [done] holds, letting background threads work meanwhile. */
fun waitUntil(seconds: Int = 20, done: () -> Boolean) {
    val end = System.currentTimeMillis() + seconds * 1000L
    while (true) {
        idle()
        if (done()) return
        check(System.currentTimeMillis() < end) { "timed out" }
        Thread.sleep(20)
    }
}

fun latestDialog(): AlertDialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog

fun dialogTitle(dialog: AlertDialog = latestDialog()): String = shadowOf(dialog).title.toString()

fun clickButton(dialog: AlertDialog, which: Int) {
    dialog.getButton(which).performClick()
    idle()
}

/** Clicks the list item with this label in the latest dialog. */
fun clickItem(label: String) {
    val dialog = latestDialog()
    val items = shadowOf(dialog).items.map { it.toString() }
    val index = items.indexOf(label)
    check(index >= 0) { "$label not in $items" }
    shadowOf(dialog).clickOnItem(index)
    idle()
}

/** Every visible text under [view], buttons included. */
fun texts(view: View): List<String> {
    if (view.visibility != View.VISIBLE) return emptyList()
    val own = if (view is TextView) listOf(view.text.toString()) else emptyList()
    return if (view is ViewGroup) own + (0 until view.childCount).flatMap { texts(view.getChildAt(it)) } else own
}

fun <T : View> View.findByText(text: String): T {
    if (this is TextView && this.text.toString() == text) @Suppress("UNCHECKED_CAST") return this as T
    if (this is ViewGroup) for (i in 0 until childCount) {
        runCatching { return getChildAt(i).findByText<T>(text) }
    }
    throw NoSuchElementException(text)
}

/**
 * Does the host's part after "Перейти к оплате": takes the screen [caller] started for a result,
 * runs the payment stand-in on that intent and hands its answer back.
 */
fun answerPayment(caller: Activity) {
    val started = shadowOf(caller).nextStartedActivityForResult
    assertEquals(YooKassaPaymentActivity::class.java.name, started.intent.component!!.className)
    assertEquals(true, YooKassaLicenseFlow.isMobileSdkRequest(started.requestCode))
    val payment = Robolectric.buildActivity(YooKassaPaymentActivity::class.java, started.intent).create().get()
    shadowOf(caller).receiveResult(started.intent, shadowOf(payment).resultCode, shadowOf(payment).resultIntent)
    idle()
}
