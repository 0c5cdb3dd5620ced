/*
 * Hosts the game catalog screen, which switches between a local Nintendo 64 library grid and a
 * list of remote games that can be downloaded. The local list is rebuilt by refreshList from
 * GameCatalog, filtered by system, favorites and a debounced search query. The remote section
 * loads its catalog once on a worker thread and hands install, launch and delete actions back to
 * the UI thread. Both sections share one RecyclerView whose adapter and span count are swapped on
 * section change. Gamepad keys are intercepted in dispatchKeyEvent for section switching, clicking
 * and a chain of dialogs that edit GamepadMapping bindings.
 */
package com.example.dendysegaemu

import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.Gravity
import android.view.InputDevice
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.activity.addCallback
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

/**
 * Keeps all catalog view state in fields that refreshList and showDownloads read; selectSection is
 * the one place that changes currentSection and resets the filters and focus that depend on it.
 */
class CatalogActivity : AppCompatActivity() {
    private lateinit var gameCount: TextView
    private lateinit var categoryBar: LinearLayout
    private lateinit var systemBar: LinearLayout
    private lateinit var downloadPlaceholder: TextView
    private lateinit var adapter: CatalogAdapter
    private lateinit var downloadAdapter: DownloadGameAdapter
    private lateinit var gameGrid: RecyclerView
    private lateinit var searchBox: EditText
    private var showFavoritesOnly = false
    /**
     * Never reassigned here, so the local list only ever shows Nintendo 64 games and the gamepad
     * dialogs edit that system's mapping.
     */
    private var currentSystem = EmuSystem.NINTENDO_64
    private var currentSection = CatalogSection.NINTENDO_64
    private var searchQuery = ""
    /**
     * Column count for the local grid, recomputed from screen width in onCreate and
     * onConfigurationChanged; the downloads section ignores it and uses one column.
     */
    private var regularSpanCount = MIN_SPAN_COUNT
    /**
     * Becomes true only after a successful fetch, so a failed fetch is retried the next time the
     * downloads section is shown.
     */
    private var remoteCatalogLoaded = false
    /**
     * Guards the one-time focus of the first card; selectSection clears it so each section switch
     * focuses its first item again.
     */
    private var initialFocusApplied = false
    private val searchHandler = Handler(Looper.getMainLooper())
    /**
     * Runs refreshList after typing pauses, using the latest searchQuery stored by the text
     * watcher.
     */
    private val searchDebounceRunnable = Runnable { refreshList() }
    private val searchDebounceDelayMs = 200L

    /**
     * The result launchers are created as fields because the Activity Result API requires
     * registration before the activity is started; a null tree URI means the user cancelled.
     */
    private val pickGamesFolder = registerForActivityResult(
        ActivityResultContracts.OpenDocumentTree()
    ) { treeUri ->
        if (treeUri == null) return@registerForActivityResult
        // importGames runs this lambda on a worker thread, so the folder scan does not block the
        // UI.
        importGames { ImportedGameLibrary.importFromFolder(this, treeUri) }
    }

    private val pickGameFiles = registerForActivityResult(
        ActivityResultContracts.GetMultipleContents()
    ) { uris ->
        if (uris.isEmpty()) return@registerForActivityResult
        // An empty URI list means nothing was picked, so no import thread or toast is started.
        importGames { ImportedGameLibrary.importFromUris(this, uris) }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_catalog)
        // Runs before any list is built so the first refreshList sees the cleaned-up game set.
        RomLocator.cleanupRemovedBundledRoms(this)
        // Replaces the default back behaviour: back always asks for confirmation instead of
        // finishing directly.
        onBackPressedDispatcher.addCallback(this) {
            showExitConfirmation()
        }

        gameCount = findViewById(R.id.game_count)
        categoryBar = findViewById(R.id.category_bar)
        systemBar = findViewById(R.id.system_bar)
        downloadPlaceholder = findViewById(R.id.download_placeholder)
        gameGrid = findViewById(R.id.game_grid)
        val screenWidthDp = resources.configuration.screenWidthDp
        // Fits as many cards as the width allows, then clamps; for example 411 dp / 120 = 3
        // columns on a phone, and 960 dp / 184 = 5 columns on a TV, within the 4 to 6 TV range.
        regularSpanCount = if (isTelevision()) {
            (screenWidthDp / TV_CARD_TARGET_WIDTH_DP)
                .coerceIn(TV_MIN_SPAN_COUNT, TV_MAX_SPAN_COUNT)
        } else {
            (screenWidthDp / CARD_TARGET_WIDTH_DP).coerceIn(MIN_SPAN_COUNT, MAX_SPAN_COUNT)
        }
        gameGrid.layoutManager = GridLayoutManager(this, regularSpanCount)
        // Starts empty; refreshList fills it. The second callback refreshes only while the
        // favorites filter is active, so a card that leaves the filter disappears at once.
        adapter = CatalogAdapter(
            emptyList(),
            { game ->
                startActivity(
                    Intent(this, GameDetailActivity::class.java)
                        .putExtra(GameDetailActivity.EXTRA_GAME_ID, game.id)
                )
            },
            { if (showFavoritesOnly) refreshList() }
        )
        // Handles install, launch and delete for remote entries; it is attached to gameGrid only
        // while the downloads section is shown.
        downloadAdapter = DownloadGameAdapter(
            { game -> installRemoteGame(game) },
            { game -> launchRemoteGame(game) },
            { game -> deleteRemoteGame(game) }
        )
        gameGrid.adapter = adapter
        // Fixed size and a larger view cache help D-pad scrolling across the grid;
        // updateGridColumns later lowers the cache to 6 for the single-column downloads list.
        gameGrid.setHasFixedSize(true)
        gameGrid.setItemViewCacheSize(24)

        searchBox = findViewById(R.id.search_box)
        searchBox.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
            // Each change cancels the pending refresh and schedules a new one, so typing three
            // letters 100 ms apart triggers a single refresh 200 ms after the last letter.
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                searchQuery = s?.toString().orEmpty()
                searchHandler.removeCallbacks(searchDebounceRunnable)
                searchHandler.postDelayed(searchDebounceRunnable, searchDebounceDelayMs)
            }
            override fun afterTextChanged(s: Editable?) = Unit
        })
        // On a TV the soft keyboard is not forced open on focus, so D-pad navigation through the
        // search box does not pop it up; losing focus always hides it.
        searchBox.setOnFocusChangeListener { view, hasFocus ->
            if (hasFocus && !isTelevision()) {
                showKeyboardFor(view)
            } else {
                hideKeyboard(view)
            }
        }
        // Tabs and filter pills must exist before refreshList, which only toggles their
        // visibility.
        rebuildSystemTabs()
        rebuildFilters()
        refreshList()
    }

    override fun onResume() {
        super.onResume()
        // Refreshes on every return, so favorites or imports changed in other screens show up;
        // onCreate's own refreshList is followed by this one on first start.
        refreshList()
    }

    /**
     * Only reached when the activity handles the configuration change itself; it recomputes the
     * column count with the same formula as onCreate and applies it.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        val screenWidthDp = resources.configuration.screenWidthDp
        regularSpanCount = if (isTelevision()) {
            (screenWidthDp / TV_CARD_TARGET_WIDTH_DP)
                .coerceIn(TV_MIN_SPAN_COUNT, TV_MAX_SPAN_COUNT)
        } else {
            (screenWidthDp / CARD_TARGET_WIDTH_DP).coerceIn(MIN_SPAN_COUNT, MAX_SPAN_COUNT)
        }
        updateGridColumns()
        refreshList()
    }

    override fun onDestroy() {
        // Drops a pending debounced refresh so it cannot run after the views are gone.
        searchHandler.removeCallbacks(searchDebounceRunnable)
        super.onDestroy()
    }

    private fun showExitConfirmation() {
        val dialog = AlertDialog.Builder(this)
            .setTitle("Выйти?")
            .setMessage("Закрыть приложение и вернуться на главный экран?")
            .setPositiveButton("Да") { _, _ ->
                finish()
            }
            .setNegativeButton("Нет", null)
            .create()
        // Focuses the negative button when the dialog appears, so a stray confirm press on a
        // gamepad keeps the app open.
        dialog.setOnShowListener {
            dialog.getButton(AlertDialog.BUTTON_NEGATIVE)?.requestFocus()
        }
        dialog.show()
    }

    /**
     * Downloads are handled by showDownloads; otherwise the local adapter is reattached, the local
     * controls are made visible and the filtered list is submitted.
     */
    private fun refreshList() {
        if (currentSection == CatalogSection.DOWNLOADS) {
            showDownloads()
            return
        }
        // Swaps the adapter back only when it differs, since setting the same adapter again would
        // reset the RecyclerView.
        if (gameGrid.adapter !== adapter) {
            gameGrid.adapter = adapter
        }
        gameGrid.visibility = View.VISIBLE
        searchBox.visibility = View.VISIBLE
        categoryBar.visibility = View.VISIBLE
        downloadPlaceholder.visibility = View.GONE
        // Applies system, favorites and search filters in order, then sorts by title ignoring
        // case; a blank query keeps every title.
        val list = GameCatalog.games(this)
            .filter { it.system == currentSystem }
            .filter { !showFavoritesOnly || Favorites.isFavorite(this, it.id) }
            .filter { searchQuery.isBlank() || it.title.contains(searchQuery, ignoreCase = true) }
            .sortedWith(compareBy(String.CASE_INSENSITIVE_ORDER) { it.title })

        gameCount.text = "${currentSystem.displayName} · ${list.size} игр"
        adapter.submitList(list)
        // Posting waits for the grid to lay out the new list, so position 0 has a view to focus;
        // with an empty list findViewByPosition returns null and nothing is focused.
        if (!initialFocusApplied) {
            initialFocusApplied = true
            gameGrid.post {
                gameGrid.layoutManager?.findViewByPosition(0)?.requestFocus()
            }
        }
    }

    /**
     * Switches the shared grid to the download adapter with one column and hides the search and
     * filter controls, which do not apply here.
     */
    private fun showDownloads() {
        updateGridColumns()
        gameCount.text = ""
        searchBox.visibility = View.GONE
        categoryBar.visibility = View.GONE
        if (gameGrid.adapter !== downloadAdapter) {
            gameGrid.adapter = downloadAdapter
        }
        // Once the catalog is loaded it stays in downloadAdapter, so later visits only restore
        // visibility without a new request.
        if (remoteCatalogLoaded) {
            gameGrid.visibility = View.VISIBLE
            downloadPlaceholder.visibility = View.GONE
            return
        }

        gameGrid.visibility = View.GONE
        downloadPlaceholder.text = "Загрузка каталога игр…"
        downloadPlaceholder.visibility = View.VISIBLE
        // Fetching runs off the main thread; every view update inside is posted back with
        // runOnUiThread.
        Thread {
            runCatching { RemoteGameStore.fetchCatalog() }
                .onSuccess { catalog ->
                    runOnUiThread {
                        remoteCatalogLoaded = true
                        downloadAdapter.submitList(catalog)
                        // The user may have left the downloads section while the fetch ran, so the
                        // views are only shown and focused if it is still current; the list is
                        // stored either way.
                        if (currentSection == CatalogSection.DOWNLOADS) {
                            gameGrid.visibility = View.VISIBLE
                            downloadPlaceholder.visibility = View.GONE
                            gameGrid.post {
                                gameGrid.layoutManager?.findViewByPosition(0)?.requestFocus()
                            }
                        }
                    }
                }
                .onFailure { error ->
                    Log.e("N64Catalog", "Cannot load ${RemoteGameStore.INDEX_URL}", error)
                    runOnUiThread {
                        // The error text replaces the loading message only if downloads is still
                        // shown; remoteCatalogLoaded stays false, so returning to the section
                        // retries the fetch.
                        if (currentSection == CatalogSection.DOWNLOADS) {
                            downloadPlaceholder.text =
                                "Не удалось загрузить каталог.\n" +
                                "${error.javaClass.simpleName}: ${error.message ?: "без описания"}"
                        }
                    }
                }
        }.start()
    }

    /**
     * Marks the entry as busy at 0 percent, installs on a worker thread and forwards each progress
     * percent to the UI thread; the final call clears the busy flag with 100 on success or 0 on
     * failure.
     */
    private fun installRemoteGame(game: RemoteGame) {
        downloadAdapter.updateProgress(game, 0, true)
        Thread {
            val ok = RemoteGameStore.install(this, game) { percent ->
                runOnUiThread {
                    downloadAdapter.updateProgress(game, percent, true)
                }
            }
            runOnUiThread {
                downloadAdapter.updateProgress(game, if (ok) 100 else 0, false)
                Toast.makeText(
                    this,
                    if (ok) "Игра установлена" else "Не удалось скачать игру",
                    Toast.LENGTH_LONG
                ).show()
            }
        }.start()
    }

    /**
     * Launching needs a resolved local path, which exists only after a successful install; the
     * system extra is always Nintendo 64.
     */
    private fun launchRemoteGame(game: RemoteGame) {
        val path = RemoteGameStore.resolve(this, game)
        if (path == null) {
            Toast.makeText(this, "Сначала установите игру", Toast.LENGTH_SHORT).show()
            return
        }
        startActivity(
            Intent(this, EmulatorActivity::class.java)
                .putExtra(EmulatorActivity.EXTRA_ROM_PATH, path)
                .putExtra(EmulatorActivity.EXTRA_SYSTEM, EmuSystem.NINTENDO_64.name)
                .putExtra(EmulatorActivity.EXTRA_GAME_TITLE, game.name)
        )
    }

    /**
     * Deletion runs on the UI thread; the entry's progress is reset to 0 whether or not the file
     * was removed.
     */
    private fun deleteRemoteGame(game: RemoteGame) {
        val removed = RemoteGameStore.delete(this, game)
        downloadAdapter.updateProgress(game, 0, false)
        Toast.makeText(
            this,
            if (removed) "Файл игры удалён" else "Не удалось удалить файл игры",
            Toast.LENGTH_SHORT
        ).show()
    }

    /**
     * Checks run from the most specific device to generic handling: first the device matched by
     * vendor and product ID, then devices named "Wireless Controller", then devices matched by
     * vendor ID, then common keys for every device. Virtual devices such as the on-screen keyboard
     * skip the device-specific branches.
     */
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        val device = event.device
        // GameSir X5 Lite: MODE acts as the confirm button
        if (
            device != null &&
            !device.isVirtual &&
            isGameSirX5Lite(device) &&
            event.keyCode == KeyEvent.KEYCODE_BUTTON_MODE
        ) {
            // Only the first press acts, so holding the button does not click repeatedly; the up
            // event is still consumed.
            if (event.action == KeyEvent.ACTION_DOWN && event.repeatCount == 0) {
                currentFocus?.takeIf { it.isClickable }?.performClick()
            }
            return true
        }
        // A device that matches both this name check and the vendor check below gets R2 and MODE
        // from this branch, and only START from the next one.
        if (device != null && !device.isVirtual && isWirelessController(device)) {
            when (event.keyCode) {
                KeyEvent.KEYCODE_BUTTON_R2 -> {
                    if (event.action == KeyEvent.ACTION_DOWN && event.repeatCount == 0) {
                        showCatalogGamepadSystems()
                    }
                    return true
                }
                KeyEvent.KEYCODE_BUTTON_MODE -> {
                    if (event.action == KeyEvent.ACTION_DOWN && event.repeatCount == 0) {
                        currentFocus?.takeIf { it.isClickable }?.performClick()
                    }
                    return true
                }
            }
        }
        if (device != null && !device.isVirtual && isPs4ModeStartController(device)) {
            when (event.keyCode) {
                // On these devices START opens the gamepad settings instead of reaching the
                // focused view.
                KeyEvent.KEYCODE_BUTTON_START -> {
                    if (event.action == KeyEvent.ACTION_DOWN && event.repeatCount == 0) {
                        showCatalogGamepadSystems()
                    }
                    return true
                }
                // MODE is re-dispatched as START on these pads
                KeyEvent.KEYCODE_BUTTON_MODE -> {
                    // The rewritten event goes to super, which skips this override, so the
                    // synthetic START is delivered to the window rather than opening the settings
                    // dialog.
                    return super.dispatchKeyEvent(
                        KeyEvent(
                            event.downTime,
                            event.eventTime,
                            event.action,
                            KeyEvent.KEYCODE_BUTTON_START,
                            event.repeatCount,
                            event.metaState,
                            event.deviceId,
                            event.scanCode,
                            event.flags,
                            event.source
                        )
                    )
                }
            }
        }
        // Generic handling acts only on the first press; up events and repeats fall through to
        // super.
        if (event.action == KeyEvent.ACTION_DOWN && event.repeatCount == 0) {
            when (event.keyCode) {
                // A clicks the focused view; if nothing clickable has focus the event falls
                // through to the default handling.
                KeyEvent.KEYCODE_BUTTON_A -> {
                    val focused = currentFocus
                    if (focused != null && focused.isClickable) {
                        focused.performClick()
                        return true
                    }
                }
                // MODE is always consumed here, but only a physical gamepad or joystick opens the
                // settings, so other devices cannot open the dialog with it.
                KeyEvent.KEYCODE_BUTTON_MODE -> {
                    if (
                        device != null &&
                        !device.isVirtual &&
                        (device.supportsSource(InputDevice.SOURCE_GAMEPAD) ||
                            device.supportsSource(InputDevice.SOURCE_JOYSTICK))
                    ) {
                        showCatalogGamepadSystems()
                    }
                    return true
                }
                // Shoulder buttons jump between the two sections; selectSection ignores the press
                // if that section is already shown.
                KeyEvent.KEYCODE_BUTTON_L1,
                KeyEvent.KEYCODE_BUTTON_5 -> {
                    selectSection(CatalogSection.NINTENDO_64)
                    return true
                }
                KeyEvent.KEYCODE_BUTTON_R1,
                KeyEvent.KEYCODE_BUTTON_6 -> {
                    selectSection(CatalogSection.DOWNLOADS)
                    return true
                }
            }
        }
        return super.dispatchKeyEvent(event)
    }

    private fun isPs4ModeStartController(device: InputDevice): Boolean =
        device.vendorId == 0x054c

    private fun isWirelessController(device: InputDevice): Boolean =
        device.name.equals("Wireless Controller", ignoreCase = true)

    private fun isGameSirX5Lite(device: InputDevice): Boolean =
        device.vendorId == 0x3537 && device.productId == 0x1116

    private fun showCatalogGamepadSystems() {
        showCatalogGamepadSettings(currentSystem)
    }

    /**
     * Root of the mapping dialogs; each sub-dialog reopens this one when finished or cancelled, so
     * the user returns here until the dialog is dismissed.
     */
    private fun showCatalogGamepadSettings(system: EmuSystem) {
        AlertDialog.Builder(this)
            .setTitle("Геймпад: ${system.displayName}")
            .setMessage("Текущая схема: ${GamepadMapping.schemeName(this, system)}")
            .setItems(
                arrayOf(
                    "Выбрать готовую схему",
                    "Назначить кнопки вручную",
                    "Сбросить к стандартным"
                )
            ) { _, which ->
                when (which) {
                    0 -> showCatalogGamepadPresets(system)
                    1 -> showCatalogManualGamepadBindings(system)
                    // Reset needs a second confirmation; both answers lead back to the settings
                    // dialog, which then shows the restored scheme name.
                    2 -> AlertDialog.Builder(this)
                        .setTitle("Сбросить настройки?")
                        .setMessage("Будет восстановлена стандартная раскладка ${system.displayName}.")
                        .setPositiveButton("Сбросить") { _, _ ->
                            GamepadMapping.reset(this, system)
                            Toast.makeText(
                                this,
                                "Стандартная схема восстановлена",
                                Toast.LENGTH_SHORT
                            ).show()
                            showCatalogGamepadSettings(system)
                        }
                        .setNegativeButton("Отмена") { _, _ ->
                            showCatalogGamepadSettings(system)
                        }
                        .show()
                }
            }
            .show()
    }

    /**
     * The index chosen in the dialog maps directly into presets, because the item titles are built
     * from the same list in the same order.
     */
    private fun showCatalogGamepadPresets(system: EmuSystem) {
        val presets = GamepadMapping.presetsFor(system)
        AlertDialog.Builder(this)
            .setTitle("Готовая схема")
            .setItems(presets.map { it.title }.toTypedArray()) { _, which ->
                GamepadMapping.applyPreset(this, system, presets[which])
                Toast.makeText(this, "Схема: ${presets[which].title}", Toast.LENGTH_SHORT).show()
                showCatalogGamepadSettings(system)
            }
            .setOnCancelListener { showCatalogGamepadSettings(system) }
            .show()
    }

    /**
     * Labels are rebuilt from the current bindings each time the dialog opens, so a newly assigned
     * key shows up when capture reopens this list.
     */
    private fun showCatalogManualGamepadBindings(system: EmuSystem) {
        val actions = GamepadMapping.actionsFor(system)
        val labels = actions.map { action ->
            "${action.title}: ${GamepadMapping.bindingLabel(this, system, action)}"
        }
        AlertDialog.Builder(this)
            .setTitle("Ручное назначение")
            .setMessage("Выберите действие, затем нажмите кнопку на геймпаде.")
            .setItems(labels.toTypedArray()) { _, which ->
                captureCatalogGamepadButton(system, actions[which])
            }
            .setOnCancelListener { showCatalogGamepadSettings(system) }
            .show()
    }

    /**
     * Shows a dialog that waits for one key press and stores it as the binding for the chosen
     * action.
     */
    private fun captureCatalogGamepadButton(system: EmuSystem, action: GamepadMapping.Action) {
        // Set once the dialog was closed on purpose, so cancelling does not reopen the list twice
        var handled = false
        // The negative button marks the choice as handled before going back to the action list.
        val dialog = AlertDialog.Builder(this)
            .setTitle("${action.title}: нажмите кнопку")
            .setMessage("Нажмите кнопку или направление. MODE всегда оставлена для меню.")
            .setNegativeButton("Отмена") { _, _ ->
                handled = true
                showCatalogManualGamepadBindings(system)
            }
            .create()
        // Returning false only for BACK lets the dialog close normally; every other key is
        // consumed so it cannot move focus or press the dialog's button.
        dialog.setOnKeyListener { _, keyCode, event ->
            if (event.action == KeyEvent.ACTION_DOWN && event.repeatCount == 0) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    return@setOnKeyListener false
                }
                // MODE is rejected because it opens the settings menu; the dialog stays open for
                // another press.
                if (keyCode == KeyEvent.KEYCODE_BUTTON_MODE) {
                    Toast.makeText(this, "MODE зарезервирована для меню", Toast.LENGTH_SHORT).show()
                    return@setOnKeyListener true
                }
                val source = event.device
                // Only a physical device with a known key code is accepted; presses from virtual
                // devices are swallowed and the dialog keeps waiting.
                if (source != null && !source.isVirtual && keyCode != KeyEvent.KEYCODE_UNKNOWN) {
                    // Set before dismiss so the cancel listener below does not open the action
                    // list again next to the one reopened here.
                    handled = true
                    GamepadMapping.assign(this, system, action, keyCode)
                    dialog.dismiss()
                    Toast.makeText(
                        this,
                        "${action.title}: ${GamepadMapping.keyName(keyCode)}",
                        Toast.LENGTH_SHORT
                    ).show()
                    showCatalogManualGamepadBindings(system)
                }
            }
            true
        }
        // Covers closing without a choice, such as BACK or touching outside, and returns to the
        // action list.
        dialog.setOnCancelListener {
            if (!handled) {
                showCatalogManualGamepadBindings(system)
            }
        }
        dialog.show()
    }

    /**
     * Adds one filter pill to categoryBar; the selected look is fixed when the button is created,
     * so rebuildFilters recreates the pills to show a new selection.
     */
    private fun addPillButton(
        label: String,
        selected: Boolean = false,
        widthDp: Int = 124,
        action: () -> Unit
    ) {
        val button = Button(this).apply {
            text = label
            textSize = if (isTelevision()) 18f else 13f
            isAllCaps = false
            minHeight = 0
            minimumHeight = 0
            setPadding(0, 0, 0, 0)
            includeFontPadding = false
            gravity = Gravity.CENTER
            setTextColor(if (selected) Color.BLACK else getColor(R.color.text_primary))
            background = pillBackground(selected)
            // Rebuilds the background on focus change so D-pad focus is shown with a white border
            // on top of the selected or normal fill.
            setOnFocusChangeListener { _, hasFocus ->
                background = pillBackground(selected, hasFocused = hasFocus)
            }
            setOnClickListener { action() }
        }
        val density = resources.displayMetrics.density
        val tv = isTelevision()
        // On TV the width is at least 168 dp; for example the default 124 dp becomes 168 dp, or
        // 336 px at density 2.
        val width = ((if (tv) maxOf(widthDp, 168) else widthDp) * density).toInt()
        val height = ((if (tv) 48 else 30) * density).toInt()
        categoryBar.addView(
            button,
            LinearLayout.LayoutParams(width, height).apply {
                marginEnd = ((if (tv) 14 else 8) * density).toInt()
            }
        )
    }

    /**
     * Clears and recreates all three pills so the selected state reflects showFavoritesOnly; each
     * filter click then refreshes the list.
     */
    private fun rebuildFilters() {
        categoryBar.removeAllViews()
        addPillButton("Все", selected = !showFavoritesOnly) {
            showFavoritesOnly = false
            rebuildFilters()
            refreshList()
        }
        addPillButton("Избранное", selected = showFavoritesOnly) {
            showFavoritesOnly = true
            rebuildFilters()
            refreshList()
        }
        addPillButton("+ Импорт") { launchGamesFolderPicker() }
    }

    /**
     * Recreated on every section change because, as with the pills, each tab's selected look is
     * fixed at creation.
     */
    private fun rebuildSystemTabs() {
        systemBar.removeAllViews()
        addSystemButton(CatalogSection.NINTENDO_64)
        addSystemButton(CatalogSection.DOWNLOADS)
    }

    private fun addSystemButton(section: CatalogSection) {
        val selected = section == currentSection
        val button = Button(this).apply {
            text = section.title
            textSize = if (isTelevision()) 18f else 14f
            isAllCaps = false
            minHeight = 0
            minimumHeight = 0
            setPadding(0, 0, 0, 0)
            gravity = Gravity.CENTER
            setTextColor(if (selected) Color.BLACK else getColor(R.color.text_primary))
            background = pillBackground(selected)
            setOnFocusChangeListener { _, hasFocus ->
                background = pillBackground(selected, hasFocused = hasFocus)
            }
            setOnClickListener { selectSection(section) }
        }
        val density = resources.displayMetrics.density
        val height = ((if (isTelevision()) 48 else 38) * density).toInt()
        val spacing = (4 * density).toInt()
        systemBar.addView(
            button,
            LinearLayout.LayoutParams(0, height, 1f).apply {
                if (section == CatalogSection.NINTENDO_64) {
                    rightMargin = spacing
                } else {
                    leftMargin = spacing
                }
            }
        )
    }

    /**
     * Switching sections clears the favorites filter and re-arms first-item focus; tabs, pills and
     * columns are rebuilt before the list so refreshList sees them in their new state.
     */
    private fun selectSection(section: CatalogSection) {
        if (currentSection == section) return
        currentSection = section
        showFavoritesOnly = false
        initialFocusApplied = false
        rebuildSystemTabs()
        rebuildFilters()
        updateGridColumns()
        refreshList()
    }

    /**
     * Returns early if the grid has not been assigned yet.
     */
    private fun updateGridColumns() {
        if (!::gameGrid.isInitialized) return
        val spanCount = if (currentSection == CatalogSection.DOWNLOADS) {
            1
        } else {
            regularSpanCount
        }
        val currentManager = gameGrid.layoutManager as? GridLayoutManager
        // A new layout manager is created only when the span count differs, which keeps the scroll
        // position when nothing changes.
        if (currentManager?.spanCount != spanCount) {
            gameGrid.layoutManager = GridLayoutManager(this, spanCount)
        }
        gameGrid.setItemViewCacheSize(if (spanCount == 1) 6 else 24)
    }

    /**
     * Radius is 48 px regardless of density; the focus border is 2.5 dp, which becomes 5 px at
     * density 2 after truncation.
     */
    private fun pillBackground(selected: Boolean, hasFocused: Boolean = false): GradientDrawable {
        val density = resources.displayMetrics.density
        return GradientDrawable().apply {
            cornerRadius = 48f
            setColor(getColor(if (selected) R.color.accent_orange else R.color.card_bg))
            if (hasFocused) setStroke((2.5f * density).toInt(), Color.WHITE)
        }
    }

    /**
     * On TV the folder picker is skipped and the file picker used directly; elsewhere the file
     * picker is the fallback when no app handles the folder request.
     */
    private fun launchGamesFolderPicker() {
        if (isTelevision()) {
            launchGameFilesPicker()
            return
        }
        try {
            pickGamesFolder.launch(null)
        } catch (_: ActivityNotFoundException) {
            launchGameFilesPicker()
        }
    }

    private fun launchGameFilesPicker() {
        runCatching {
            // Any failure to launch, not only a missing picker app, shows the same toast.
            pickGameFiles.launch("*/*")
        }.onFailure {
            Toast.makeText(
                this,
                "На устройстве нет приложения для выбора файлов.",
                Toast.LENGTH_LONG
            ).show()
        }
    }

    /**
     * Reads the UI mode type from the current configuration, so the answer follows configuration
     * changes.
     */
    private fun isTelevision(): Boolean =
        (resources.configuration.uiMode and Configuration.UI_MODE_TYPE_MASK) ==
            Configuration.UI_MODE_TYPE_TELEVISION

    /**
     * Runs the given import on a worker thread, then refreshes the list and reports counts on the
     * UI thread; an exception from the import shows a single read-error toast.
     */
    private fun importGames(action: () -> ImportedGameLibrary.ImportResult) {
        Toast.makeText(this, "Импорт игр…", Toast.LENGTH_SHORT).show()
        Thread {
            runCatching { action() }
                .onSuccess { result ->
                    runOnUiThread {
                        refreshList()
                        // Chooses the message from the counts: 3 imported and 2 skipped gives the
                        // combined message, 0 and 2 says everything was already present, and 0 and
                        // 0 says no game files were found.
                        val message = when {
                            result.imported > 0 && result.skipped > 0 ->
                                "Добавлено: ${result.imported}; уже были в библиотеке: ${result.skipped}"
                            result.imported > 0 -> "Добавлено игр: ${result.imported}"
                            result.skipped > 0 -> "Все найденные игры уже есть в библиотеке"
                            else -> "В выбранной папке не найдено файлов .z64, .n64 или .v64"
                        }
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show()
                    }
                }
                .onFailure {
                    runOnUiThread {
                        Toast.makeText(
                            this,
                            "Не удалось прочитать выбранные файлы",
                            Toast.LENGTH_LONG
                        ).show()
                    }
                }
        }.start()
    }

    /**
     * The service lookup uses a safe cast, so a missing manager just skips the keyboard change.
     */
    private fun showKeyboardFor(view: View) {
        val manager = getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
        manager?.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT)
    }

    private fun hideKeyboard(view: View) {
        val manager = getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
        manager?.hideSoftInputFromWindow(view.windowToken, 0)
    }

    /**
     * The two catalog sections; title is the text shown on the section tabs.
     */
    private enum class CatalogSection(val title: String) {
        NINTENDO_64("Nintendo 64"),
        DOWNLOADS("Загрузка игр")
    }

    /**
     * Column limits keep cards readable: phones clamp to 2 to 8 columns at about 120 dp per card,
     * TVs to 4 to 6 at about 184 dp.
     */
    companion object {
        private const val MIN_SPAN_COUNT = 2
        private const val MAX_SPAN_COUNT = 8
        private const val CARD_TARGET_WIDTH_DP = 120
        private const val TV_MIN_SPAN_COUNT = 4
        private const val TV_MAX_SPAN_COUNT = 6
        private const val TV_CARD_TARGET_WIDTH_DP = 184
    }
}
