package com.example.dendysegaemu

import android.app.AlertDialog
import android.content.Intent
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import java.io.File
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowSystemClock
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class AppFlowTest {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var detailScreen: ActivityController<GameDetailActivity>

    private fun launchCatalog(): CatalogActivity {
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        assertEquals(CatalogActivity::class.java.name, launch.component!!.className)
        return Robolectric.buildActivity(CatalogActivity::class.java, launch).setup().get().also { idle() }
    }

    private fun openDetail(title: String): GameDetailActivity {
        val catalog = launchCatalog()
        val grid = catalog.findViewById<RecyclerView>(R.id.game_grid)
        val card = (0 until grid.childCount).map { grid.getChildAt(it) }
            .first { it.findViewById<TextView>(R.id.game_title).text == title }
        card.performClick()
        val started = shadowOf(catalog).nextStartedActivity
        assertEquals(GameDetailActivity::class.java.name, started.component!!.className)
        detailScreen = Robolectric.buildActivity(GameDetailActivity::class.java, started).setup()
        return detailScreen.get()
    }

    private fun useUpTrial() {
        TrialManager.startSession(app)
        ShadowSystemClock.advanceBy(Duration.ofMillis(TrialManager.TRIAL_MILLIS))
        TrialManager.stopSession(app)
    }

    @Test
    fun launcherOpensCatalogListingBundledGamesByTitle() {
        val catalog = launchCatalog()
        assertEquals("Nintendo 64 · 2 игр", catalog.findViewById<TextView>(R.id.game_count).text.toString())
        val grid = catalog.findViewById<RecyclerView>(R.id.game_grid)
        val titles = (0 until grid.childCount).map {
            grid.getChildAt(it).findViewById<TextView>(R.id.game_title).text.toString()
        }
        assertEquals(listOf("Alpha Quest", "Demo Racer"), titles)
        assertEquals("covers/n64/Demo Racer.png", GameCatalog.games(app).first { it.title == "Demo Racer" }.coverAssetPath)
    }

    @Test
    fun cardOpensDetailAndPlayStartsEmulatorWithTheRom() {
        val detail = openDetail("Demo Racer")
        assertEquals("Demo Racer", detail.findViewById<TextView>(R.id.detail_title).text.toString())
        assertEquals("Nintendo 64", detail.findViewById<TextView>(R.id.detail_category).text.toString())
        detail.findViewById<android.widget.ImageButton>(R.id.detail_favorite).performClick()
        assertTrue(Favorites.isFavorite(detail, GameCatalog.games(app).first { it.title == "Demo Racer" }.id))
        detail.findViewById<Button>(R.id.btn_play).performClick()
        val started = shadowOf(detail).nextStartedActivity
        assertEquals(EmulatorActivity::class.java.name, started.component!!.className)
        val rom = File(started.getStringExtra("extra_rom_path")!!)
        assertTrue(rom.isFile)
        assertEquals(4096L, rom.length())
        assertEquals("NINTENDO_64", started.getStringExtra("extra_system"))
    }

    @Test
    fun detailOffersToContinueFromEachSaveState() {
        val entry = GameCatalog.games(app).first { it.title == "Demo Racer" }
        val rom = RomLocator.resolve(app, entry)!!
        val state = SaveStateStore.createFile(app, entry.system, rom)!!.apply { writeText("state") }
        val detail = openDetail("Demo Racer")
        val label = "Продолжить: " + java.text.SimpleDateFormat("dd.MM.yyyy HH:mm", java.util.Locale("ru", "RU"))
            .format(java.util.Date(state.nameWithoutExtension.toLong()))
        detail.findViewById<android.view.View>(R.id.detail_saves_container).findByText<Button>(label).performClick()
        val started = shadowOf(detail).nextStartedActivity
        assertEquals(state.absolutePath, started.getStringExtra("extra_save_state_path"))
        assertEquals(rom, started.getStringExtra("extra_rom_path"))
    }

    @Test
    fun unknownGameIdClosesDetail() {
        val intent = Intent(app, GameDetailActivity::class.java).putExtra("extra_game_id", "n64_missing")
        val detail = Robolectric.buildActivity(GameDetailActivity::class.java, intent).setup().get()
        assertEquals("Игра не найдена в каталоге", ShadowToast.getTextOfLatestToast())
        assertTrue(detail.isFinishing)
    }

    @Test
    fun usedUpTrialShowsTrialDialogInsteadOfPlaying() {
        useUpTrial()
        val detail = openDetail("Demo Racer")
        detail.findViewById<Button>(R.id.btn_play).performClick()
        assertEquals("Пробная версия завершена", dialogTitle())
        assertEquals(null, shadowOf(detail).nextStartedActivity)
    }

    @Test
    fun activatingAKeyEndsInAMessageAndGrantsNothing() {
        useUpTrial()
        val detail = openDetail("Demo Racer")
        for ((key, message) in listOf("" to "Введите ключ активации", "ABCD-1234" to "Сервер лицензий не подтвердил ключ")) {
            detail.findViewById<Button>(R.id.btn_play).performClick()
            clickButton(latestDialog(), AlertDialog.BUTTON_POSITIVE)
            assertEquals("Оплата полной версии", dialogTitle())
            clickButton(latestDialog(), AlertDialog.BUTTON_NEGATIVE)
            val activation = latestDialog()
            (shadowOf(activation).view as EditText).setText(key)
            clickButton(activation, AlertDialog.BUTTON_POSITIVE)
            assertEquals(message, ShadowToast.getTextOfLatestToast())
        }
        assertFalse(EntitlementManager.hasFullAccess(detail))
        assertFalse(TrialManager.canStartGame(detail))
    }

    @Test
    fun paymentAndRestoreAnswerUnpaid() {
        useUpTrial()
        val detail = openDetail("Demo Racer")
        detail.findViewById<Button>(R.id.btn_play).performClick()
        clickButton(latestDialog(), AlertDialog.BUTTON_NEUTRAL)
        assertEquals("Покупка для этого устройства не найдена", ShadowToast.getTextOfLatestToast())
        fun pay() {
            detail.findViewById<Button>(R.id.btn_play).performClick()
            clickButton(latestDialog(), AlertDialog.BUTTON_POSITIVE)
            clickButton(latestDialog(), AlertDialog.BUTTON_POSITIVE)
            answerPayment(detail)
        }
        pay()
        assertSame(detail, detailScreen.get())
        assertFalse(detail.isDestroyed)
        // A paid answer rebuilds the screen but grants nothing: only the licence server can.
        YooKassaPaymentActivity.answerPaidOnce()
        pay()
        assertTrue(detail.isDestroyed)
        assertNotSame(detail, detailScreen.get())
        assertEquals("Demo Racer", detailScreen.get().findViewById<TextView>(R.id.detail_title).text.toString())
        assertFalse(EntitlementManager.hasFullAccess(detail))
        assertFalse(TrialManager.canStartGame(detail))
    }
}
