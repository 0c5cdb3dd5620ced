/*
 * Shows one catalog game's detail screen and launches the emulator for it. The game is found by
 * the id extra in onCreate, and every later step reads the stored entry: the cover, the favorite
 * toggle, the saved-state buttons and the ROM lookup. Play and each resume button go through
 * onPlayClicked. It checks the trial limit first, then whether a ROM is ready, and asks the user
 * to pick a ROM file if none is. Purchase, restore and license activation recreate the activity on
 * success, and the screen is rebuilt under the new license state.
 */
package com.example.dendysegaemu

import android.app.AlertDialog
import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.view.InputDevice
import android.view.KeyEvent
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class GameDetailActivity : AppCompatActivity() {
    /**
     * Assigned only in onCreate after a successful catalog lookup. If the lookup fails the
     * activity finishes with this still unset, so onResume checks isInitialized before using it.
     */
    private lateinit var entry: GameCatalogEntry

    /**
     * Registered as a property initializer, so registration happens before the activity starts. A
     * null uri means the picker was cancelled. A successful import starts the emulator with no
     * save state.
     */
    private val pickRom = registerForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null) {
            if (RomLocator.importFromUri(this, entry, uri)) {
                startEmulator()
            } else {
                Toast.makeText(this, "Не удалось прочитать файл ROM", Toast.LENGTH_SHORT).show()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_game_detail)

        val id = intent.getStringExtra(EXTRA_GAME_ID)
        // Takes the first catalog entry whose id equals the extra. A missing or unmatched id shows
        // a toast and closes the screen.
        val game = GameCatalog.games(this).firstOrNull { it.id == id }
        if (game == null) {
            Toast.makeText(this, "Игра не найдена в каталоге", Toast.LENGTH_LONG).show()
            finish()
            // Returning here keeps the rest of onCreate from touching the unset entry.
            return
        }
        entry = game

        findViewById<Button>(R.id.btn_back).setOnClickListener { finish() }
        Glide.with(this)
            .load(entry.coverFilePath ?: entry.coverAssetPath?.let { "file:///android_asset/$it" } ?: entry.iconRes)
            .diskCacheStrategy(DiskCacheStrategy.NONE)
            .into(findViewById(R.id.detail_icon))
        findViewById<TextView>(R.id.detail_title).text = entry.title
        findViewById<TextView>(R.id.detail_category).text = entry.category
        findViewById<TextView>(R.id.detail_age).text = entry.ageRating
        val favoriteButton = findViewById<ImageButton>(R.id.detail_favorite)
        // Reads the stored favorite state each time, so after a toggle the icon shows what was
        // saved rather than a local flag.
        fun updateFavoriteIcon() {
            favoriteButton.setImageResource(
                if (Favorites.isFavorite(this, entry.id)) R.drawable.ic_favorite_on else R.drawable.ic_favorite_off
            )
        }
        updateFavoriteIcon()
        favoriteButton.setOnClickListener {
            Favorites.toggle(this, entry.id)
            updateFavoriteIcon()
        }

        val play = findViewById<Button>(R.id.btn_play)
        play.setOnClickListener { onPlayClicked() }
        // The TV sizing runs before focus goes to Play, so D-pad navigation starts on that button.
        applyTvLayoutIfNeeded(play)
        play.requestFocus()
    }

    private fun applyTvLayoutIfNeeded(play: Button) {
        // The mask keeps only the device-type bits, so night-mode bits in uiMode do not affect the
        // TV check.
        val mode = resources.configuration.uiMode and Configuration.UI_MODE_TYPE_MASK
        val isTv = mode == Configuration.UI_MODE_TYPE_TELEVISION
        if (!isTv) return
        val back = findViewById<Button>(R.id.btn_back)
        back.textSize = 21f
        // These calls change the existing layout params in place. requestLayout makes the new
        // height take effect.
        back.layoutParams.height = dp(64)
        back.requestLayout()
        val icon = findViewById<ImageView>(R.id.detail_icon)
        (icon.parent as? View)?.layoutParams?.apply {
            width = dp(300)
            height = dp(210)
            icon.parent.requestLayout()
        }
        findViewById<TextView>(R.id.detail_title).textSize = 30f
        findViewById<TextView>(R.id.detail_category).textSize = 20f
        findViewById<TextView>(R.id.detail_age).textSize = 17f
        play.textSize = 24f
        play.layoutParams.height = dp(68)
        play.requestLayout()
    }

    private fun dp(value: Int): Int {
        // Converts dp to pixels and truncates the result: dp(64) at density 2.0 gives 128 px, and
        // at density 1.5 gives 96 px.
        return (value * resources.displayMetrics.density).toInt()
    }

    override fun onResume() {
        super.onResume()
        if (::entry.isInitialized) {
            renderSavedStates()
        }
    }

    /**
     * Runs on every resume, so saves created in the emulator appear when the user returns.
     * Clearing the container first stops the buttons from being added twice.
     */
    private fun renderSavedStates() {
        val section = findViewById<View>(R.id.detail_saves_section)
        val container = findViewById<LinearLayout>(R.id.detail_saves_container)
        container.removeAllViews()
        val romPath = RomLocator.resolve(this, entry)
        // If no ROM path resolves, no saves are listed and the section is hidden.
        val saves = romPath?.let { SaveStateStore.list(this, entry.system, it) } ?: emptyList()
        section.visibility = if (saves.isEmpty()) View.GONE else View.VISIBLE
        if (saves.isEmpty()) return
        // Uses a 24-hour day.month.year hour:minute pattern with a Russian locale.
        val format = SimpleDateFormat("dd.MM.yyyy HH:mm", Locale("ru", "RU"))
        saves.forEach { save ->
            container.addView(Button(this).apply {
                text = "Продолжить: ${format.format(Date(save.createdAt))}"
                isAllCaps = false
                // The resume button also goes through onPlayClicked, so the trial check still
                // applies to it.
                setOnClickListener { onPlayClicked(save.file.absolutePath) }
            })
        }
    }

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        // Only the first key-down of a press is handled here. Repeats and key-ups go to the
        // default dispatch.
        if (event.action == KeyEvent.ACTION_DOWN && event.repeatCount == 0) {
            // The mode button counts as Play only when it comes from the device that
            // isGameSirX5Lite matches.
            val isGameSirMenu = event.keyCode == KeyEvent.KEYCODE_BUTTON_MODE &&
                event.device?.let(::isGameSirX5Lite) == true
            if (isGameSirMenu) {
                findViewById<Button>(R.id.btn_play).performClick()
                return true
            }
            when (event.keyCode) {
                KeyEvent.KEYCODE_BUTTON_A -> {
                    val focused = currentFocus
                    // A clicks the focused view only if it is clickable. Otherwise the event falls
                    // through to super.
                    if (focused?.isClickable == true) {
                        focused.performClick()
                        return true
                    }
                }
                // B closes the screen the same way the back button does.
                KeyEvent.KEYCODE_BUTTON_B -> {
                    finish()
                    return true
                }
            }
        }
        return super.dispatchKeyEvent(event)
    }

    private fun isGameSirX5Lite(device: InputDevice): Boolean {
        // Matches by vendor and product id, and rejects virtual devices.
        return !device.isVirtual && device.vendorId == 0x3537 && device.productId == 0x1116
    }

    /**
     * A null saveStatePath starts the game fresh. A path resumes from that save.
     */
    private fun onPlayClicked(saveStatePath: String? = null) {
        // The trial gate runs before the ROM check, so a user out of trial time is never asked for
        // a ROM file.
        if (!TrialManager.canStartGame(this)) {
            showTrialCompleteDialog()
            return
        }
        if (RomLocator.isReady(this, entry)) {
            startEmulator(saveStatePath)
        } else {
            AlertDialog.Builder(this)
                .setTitle("Нужен файл игры")
                .setMessage("Укажи файл ROM для «${entry.title}» — он запомнится, спрашивать повторно не будем.")
                .setPositiveButton("Выбрать файл") { _, _ -> pickRom.launch(arrayOf("*/*")) }
                .setNegativeButton("Отмена", null)
                .show()
        }
    }

    private fun showTrialCompleteDialog() {
        AlertDialog.Builder(this)
            .setTitle("Пробная версия завершена")
            .setMessage("Вы использовали 10 минут игры. Полная версия откроет все игры навсегда.")
            .setPositiveButton("Купить за 99 ₽") { _, _ -> showPurchaseNotice() }
            .setNeutralButton("Восстановить покупку") { _, _ -> restorePurchase() }
            .setNegativeButton("Позже", null)
            .show()
    }

    private fun showPurchaseNotice() {
        // Skips building a dialog for an activity that is already closing.
        if (isFinishing) return
        AlertDialog.Builder(this)
            .setTitle("Оплата полной версии")
            .setMessage("Оплата проходит через ЮKassa. После оплаты полная версия будет привязана к этому устройству.")
            .setPositiveButton("Перейти к оплате") { _, _ -> startPurchase() }
            .setNeutralButton("Восстановить покупку") { _, _ -> restorePurchase() }
            .setNegativeButton("Активировать ключ") { _, _ -> activateLicense() }
            .show()
    }

    private fun startPurchase() {
        // Если в приложении активен нативный SDK ЮKassa, открываем его прямо здесь.
        YooKassaLicenseFlow.startMobileSdkIfSupported(this)
    }

    private fun activateLicense() {
        YooKassaLicenseFlow.activate(this, object : YooKassaLicenseFlow.Callback {
            override fun success() {
                Toast.makeText(this@GameDetailActivity, "Полная версия активирована", Toast.LENGTH_SHORT).show()
                // recreate rebuilds the screen so it reflects the new license state.
                recreate()
            }

            override fun failure(message: String) {
                Toast.makeText(this@GameDetailActivity, message, Toast.LENGTH_LONG).show()
            }
        })
    }

    private fun restorePurchase() {
        YooKassaLicenseFlow.restore(this, object : YooKassaLicenseFlow.Callback {
            override fun success() {
                Toast.makeText(this@GameDetailActivity, "Полная версия восстановлена", Toast.LENGTH_SHORT).show()
                recreate()
            }

            override fun failure(message: String) {
                Toast.makeText(this@GameDetailActivity, message, Toast.LENGTH_LONG).show()
            }
        })
    }

    @Suppress("DEPRECATION")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only a successful result for the SDK's request code recreates the screen. Other results
        // and other request codes are ignored.
        if (YooKassaLicenseFlow.isMobileSdkRequest(requestCode) && resultCode == RESULT_OK) {
            recreate()
        }
    }

    private fun startEmulator(saveStatePath: String? = null) {
        // The ROM path is resolved again at launch time, and a null path stops the launch with a
        // toast.
        val romPath = RomLocator.resolve(this, entry)
        if (romPath == null) {
            Toast.makeText(this, "Не удалось подготовить ROM", Toast.LENGTH_LONG).show()
            return
        }
        val intent = Intent(this, EmulatorActivity::class.java).apply {
            putExtra(EmulatorActivity.EXTRA_ROM_PATH, romPath)
            // The system is passed as its enum name string, not as the enum itself.
            putExtra(EmulatorActivity.EXTRA_SYSTEM, entry.system.name)
            putExtra(EmulatorActivity.EXTRA_GAME_TITLE, entry.title)
            if (saveStatePath != null) putExtra(EmulatorActivity.EXTRA_SAVE_STATE_PATH, saveStatePath)
        }
        startActivity(intent)
    }

    companion object {
        /**
         * Callers must put the catalog game id under this key.
         */
        const val EXTRA_GAME_ID = "extra_game_id"
    }
}
