/*
 * Runs one game in a native core through LibretroBridge. onCreate reads the ROM path and system
 * from the intent, picks a GL ES version, builds the GLSurfaceView and the touch overlay, then
 * loadAndStart loads the core and queues the game and any save state onto the GL thread. Touch
 * controls, key events and joystick motion all write into shared per-player bit masks and analog
 * arrays, and most changes end in sendInputState, which pushes ports 0 to 3 to the bridge. The
 * menu button, Back or certain controller keys open a menu that pauses the emulator and the trial
 * timer and leads into settings, save-state and binding dialogs, which finish in
 * resumeGameAfterSettings. A main-looper trial timer pauses play and offers purchase options once
 * TrialManager reports no time left.
 */
package com.example.dendysegaemu

import android.app.ActivityManager
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Rect
import android.hardware.input.InputManager
import android.opengl.GLSurfaceView
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.Gravity
import android.view.InputDevice
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.math.abs

/**
 * The activity owns the emulator session from core load to shutdown in onDestroy. Input state
 * lives in plain fields that are read and written on the main thread by listeners and dispatch
 * overrides, while game and state loading run on the GL thread.
 */
class EmulatorActivity : AppCompatActivity() {

    /**
     * Selects how much of the screen width the game picture uses next to the touch controls;
     * applyTouchControlsMode maps each entry to a horizontal scale, and title is what the mode
     * dialog lists.
     */
    private enum class TouchControlsMode(val title: String) {
        FULL_OVERLAY("Полный экран"),
        SEPARATE("Без наложения"),
        PARTIAL_OVERLAY("Частичное наложение")
    }

    /**
     * Created in onCreate before any other view work; later methods use it without checks, so they
     * assume onCreate did not finish early.
     */
    private lateinit var glView: GLSurfaceView
    private lateinit var emuRenderer: EmuRenderer
    /**
     * Becomes true only on the UI thread after the core has opened the ROM; until then
     * resumeTrialTimer and the expiry runnable do nothing, so no trial time is counted while
     * loading.
     */
    private var emulatorReady = false
    /**
     * Once set it is never cleared in this activity; onResume and resumeGameAfterSettings then
     * keep the game paused and show the trial dialog instead.
     */
    private var trialExpired = false
    /**
     * Bound to the main looper so the expiry runnable runs on the UI thread, where it can pause
     * the bridge and show a dialog.
     */
    private val trialHandler = Handler(Looper.getMainLooper())
    /**
     * Posted by resumeTrialTimer with the remaining trial time as delay. When it fires it closes
     * the current session; if TrialManager still allows play, the timer is simply rearmed,
     * otherwise the game pauses for good and the purchase dialog appears.
     */
    private val trialExpiry = Runnable {
        if (!emulatorReady || trialExpired || isFinishing) return@Runnable
        TrialManager.stopSession(this)
        if (TrialManager.canStartGame(this)) {
            resumeTrialTimer()
        } else {
            trialExpired = true
            LibretroBridge.pause()
            showTrialCompleteDialog()
        }
    }

    /**
     * Bit sets built from the DPAD_* and *_MASK constants; sendInputState ORs them with gamepad
     * 0's mask, so touch and the first pad act on port 0 together.
     */
    private var dpadMask = 0       // направления крестовиной
    private var buttonMask = 0     // нажатые кнопки действий
    /**
     * Touch stick values lie in -1..1 after the dead zone; they reach the core only when gamepad
     * 0's own vector is zero.
     */
    private var touchAnalogX = 0f   // стик N64: x вправо +, x влево -
    private var touchAnalogY = 0f   // стик N64: y вверх -, y вниз +

    private var currentSystem: EmuSystem? = null
    private var currentRomPath: String? = null
    private var currentGameTitle = "Игра"
    /**
     * Path to a state to restore right after the ROM loads; null means start fresh.
     */
    private var pendingSaveStatePath: String? = null
    /**
     * Set only for systems that inflate a touch overlay; while null, applyTouchControlsMode
     * returns early and the visibility toggles do nothing.
     */
    private var controlsContainer: FrameLayout? = null
    private var exitButton: Button? = null
    /**
     * Tracks the open game menu so showExitMenu can refuse to stack a second one.
     */
    private var menuDialog: AlertDialog? = null
    /**
     * True when the device reports less than GL ES 3.0; loadAndStart then chooses the GLES2 build
     * of the N64 core.
     */
    private var useGles2Core = false
    private var touchControlsMode = TouchControlsMode.FULL_OVERLAY

    /**
     * Indexed by player slot 0..3; slots come from playerSlotFor and are cleared when their device
     * is removed.
     */
    private val gamepadMaskByPlayer = IntArray(MAX_GAMEPAD_PLAYERS)
    private val gamepadAnalogXByPlayer = FloatArray(MAX_GAMEPAD_PLAYERS)
    private val gamepadAnalogYByPlayer = FloatArray(MAX_GAMEPAD_PLAYERS)
    /**
     * Maps an Android input device id to a player slot. Several ids can share one slot, either for
     * a split controller or when all four slots are taken.
     */
    private val playerSlotByDeviceId = mutableMapOf<Int, Int>()
    private var inputManager: InputManager? = null

    /**
     * Registered in onResume and removed in onPause, so device changes while paused are picked up
     * by the refreshGamepadPresence call in onResume.
     */
    private val inputDeviceListener = object : InputManager.InputDeviceListener {
        override fun onInputDeviceAdded(deviceId: Int) = refreshGamepadPresence()

        // A removed device's slot is zeroed and resent at once, so no button or stick stays held
        // in the core. Another device still mapped to the same slot loses its held state too.
        override fun onInputDeviceRemoved(deviceId: Int) {
            val player = playerSlotByDeviceId.remove(deviceId)
            if (player != null) {
                gamepadMaskByPlayer[player] = 0
                gamepadAnalogXByPlayer[player] = 0f
                gamepadAnalogYByPlayer[player] = 0f
                sendInputState()
            }
            refreshGamepadPresence()
        }

        override fun onInputDeviceChanged(deviceId: Int) = refreshGamepadPresence()
    }

    /**
     * Order matters here: the GL view must exist before inflateControlsFor and
     * applyTouchControlsMode touch it, and loadAndStart comes last because it queues work onto the
     * view's GL thread.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_emulator)
        // Sustained performance mode asks for steady clocks over long sessions; the keep-screen-on
        // flag stops the display sleeping while only a gamepad is in use.
        window.setSustainedPerformanceMode(true)
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        inputManager = getSystemService(Context.INPUT_SERVICE) as? InputManager

        val romPath = intent.getStringExtra(EXTRA_ROM_PATH)
        val systemName = intent.getStringExtra(EXTRA_SYSTEM)
        // An unknown system name makes valueOf throw; runCatching turns that into null, so bad
        // extras take the same exit path as missing ones.
        val system = systemName?.let { runCatching { EmuSystem.valueOf(it) }.getOrNull() }
        if (romPath == null || system == null) {
            Toast.makeText(this, "Игра не указана", Toast.LENGTH_LONG).show()
            finish()
            return
        }
        currentSystem = system
        currentRomPath = romPath
        // A blank or missing title falls back to the ROM file name without extension, for example
        // "/sdcard/roms/Game One.z64" gives "Game One".
        currentGameTitle = intent.getStringExtra(EXTRA_GAME_TITLE)
            ?.takeIf { it.isNotBlank() }
            ?: File(romPath).nameWithoutExtension
        pendingSaveStatePath = intent.getStringExtra(EXTRA_SAVE_STATE_PATH)

        emuRenderer = EmuRenderer()

        // reqGlEsVersion packs the major version in the high 16 bits, so 0x30000 is ES 3.0. For
        // example 0x30002 selects version 3, while 0x20000 selects version 2 and the GLES2 core.
        val activityManager = getSystemService(ACTIVITY_SERVICE) as ActivityManager
        val deviceGlEsVersion = activityManager.deviceConfigurationInfo.reqGlEsVersion

        val glVersion = if (deviceGlEsVersion >= 0x30000) 3 else 2
        useGles2Core = glVersion == 2
        val versionHex = deviceGlEsVersion.toString(16)
        Log.i(LOG_TAG, "Using OpenGL ES $glVersion (device=0x$versionHex)")

        // Continuous rendering keeps the GL thread drawing every frame instead of waiting for
        // requestRender calls.
        glView = GLSurfaceView(this).apply {
            setEGLContextClientVersion(glVersion)
            setRenderer(emuRenderer)
            renderMode = GLSurfaceView.RENDERMODE_CONTINUOUSLY
            // Joystick motion can arrive at the focused GL view before the activity sees it, so
            // the view applies the same device filter as onGenericMotionEvent. Returning false
            // lets other motion continue to the activity.
            setOnGenericMotionListener { _, event ->
                val sourceDevice = event.device
                if (event.action == MotionEvent.ACTION_MOVE &&
                    sourceDevice != null &&
                    !sourceDevice.isVirtual &&
                    isGamepadMotionDevice(sourceDevice)
                ) {
                    handleGamepadMotion(event)
                } else {
                    false
                }
            }
        }
        // The view is added at runtime into the layout's container, which applyTouchControlsMode
        // later resizes and scales.
        findViewById<FrameLayout>(R.id.gl_container).addView(glView)

        // Only the N64 branch inflates an overlay; for any other system controlsContainer stays
        // null and the touch-related methods do nothing.
        inflateControlsFor(system)
        wireExitButton()
        wireTouchControlsModeButton()
        interceptSystemBack()
        refreshGamepadPresence()
        loadAndStart(system, romPath)
    }

    /**
     * The overlay is inflated into the container before wiring, because the wire methods look up
     * its buttons and areas by id and would find nothing earlier.
     */
    private fun inflateControlsFor(system: EmuSystem) {
        when (system) {
            EmuSystem.NINTENDO_64 -> {
                controlsContainer = findViewById(R.id.controls_container)
                LayoutInflater.from(this).inflate(R.layout.touch_controls_n64, controlsContainer, true)
                wireDpad()
                wireAnalogStick(system)
                wireActionButtons(system)
                applyTouchControlsMode()
            }
        }
    }

    private fun wireTouchControlsModeButton() {
        // The in-game display mode button stays hidden.
        findViewById<Button>(R.id.btn_display_mode).visibility = View.GONE
    }

    /**
     * Reached from the N64 overlay setup, a configuration change, and the mode dialog. It relies
     * on the content root's first child being the game layout.
     */
    private fun applyTouchControlsMode() {
        val root = findViewById<FrameLayout>(android.R.id.content)
        val game = root.getChildAt(0) as? FrameLayout ?: return
        val glContainer = findViewById<FrameLayout>(R.id.gl_container)
        val controls = controlsContainer ?: return
        // Before the first layout pass the sizes are zero and the pivot would be wrong, so the
        // call retries itself on the view's message queue until the game layout has a real size.
        if (game.width == 0 || game.height == 0) {
            game.post { applyTouchControlsMode() }
            return
        }

        // Example: on a 2000 px wide view, SEPARATE draws the picture 1160 px wide and leaves 420
        // px on each side for controls, while PARTIAL_OVERLAY draws 1640 px.
        val scale = when (touchControlsMode) {
            TouchControlsMode.FULL_OVERLAY -> 1.0f
            TouchControlsMode.SEPARATE -> 0.58f
            TouchControlsMode.PARTIAL_OVERLAY -> 0.82f
        }

        // Only the width of the game surface is scaled, around its center.
        glContainer.layoutParams = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT,
            Gravity.CENTER
        )
        // The pivot sits at the view's center, so the horizontal scale shrinks the picture evenly
        // toward the middle rather than toward the left edge.
        glView.pivotX = glView.width / 2f
        glView.pivotY = glView.height / 2f
        glView.scaleX = scale
        // Height is never scaled, so modes other than FULL_OVERLAY narrow the picture without
        // changing its height.
        glView.scaleY = 1.0f
        glView.requestLayout()
        game.requestLayout()

        // The controls always fill the whole game area; only the GL view's horizontal scale
        // changes between modes.
        controls.layoutParams = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT,
            Gravity.TOP
        )

        // START may sit directly in a FrameLayout or inside a LinearLayout row;
        // the matching layout params are adjusted in either case.
        val start = findViewById<Button>(R.id.btn_start)
        // In SEPARATE mode START moves to the bottom-left, into the free band left beside the
        // narrowed picture; the other modes center it at the bottom.
        val gravity = if (touchControlsMode == TouchControlsMode.SEPARATE) {
            Gravity.BOTTOM or Gravity.START
        } else {
            Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL
        }
        val marginStart = if (touchControlsMode == TouchControlsMode.SEPARATE) {
            (6 * resources.displayMetrics.density).toInt()
        } else {
            0
        }
        // Sizes are in dp times density. At density 2.0 the button is 152 by 56 px with a 32 px
        // bottom margin, plus a 12 px left margin in SEPARATE mode.
        when (val startParent = start.parent) {
            is FrameLayout -> {
                val params = FrameLayout.LayoutParams(
                    (76 * resources.displayMetrics.density).toInt(),
                    (28 * resources.displayMetrics.density).toInt(),
                    gravity
                ).apply {
                    bottomMargin = (16 * resources.displayMetrics.density).toInt()
                    leftMargin = marginStart
                }
                start.layoutParams = params
            }
            is LinearLayout -> {
                // In the row case the whole row is moved, and only if the row's own params are
                // FrameLayout params; otherwise nothing changes.
                val params = startParent.layoutParams as? FrameLayout.LayoutParams
                if (params != null) {
                    params.gravity = gravity
                    params.bottomMargin = (16 * resources.displayMetrics.density).toInt()
                    params.leftMargin = marginStart
                    startParent.layoutParams = params
                }
            }
        }
    }

    /**
     * Runs on the UI thread from onCreate. Every failure before the game is loaded shows a toast
     * and finishes the activity, so no half-loaded session remains.
     */
    private fun loadAndStart(system: EmuSystem, romPath: String) {
        // Audio and N64 graphics settings go to the bridge before the core loads, so the core can
        // read them at start.
        val uiModeType = resources.configuration.uiMode and Configuration.UI_MODE_TYPE_MASK
        val isTelevision = uiModeType == Configuration.UI_MODE_TYPE_TELEVISION
        LibretroBridge.setAudioOutputProfile(AudioSettings.current(this, isTelevision).nativeCode)
        if (system == EmuSystem.NINTENDO_64) {
            LibretroBridge.setN64GraphicsPreset(N64GraphicsSettings.current(this).nativeCode)
        }
        // Only N64 has a separate GLES2 core; every other system uses its own coreFileName
        // whatever the GL version.
        val coreFileName = if (system == EmuSystem.NINTENDO_64 && useGles2Core) {
            "libcore_mupen64plus_next_gles2.so"
        } else {
            system.coreFileName
        }
        val corePath = "${applicationInfo.nativeLibraryDir}/$coreFileName"
        // Cores are looked up in the app's native library folder; a missing file is reported by
        // name before any load attempt.
        if (!File(corePath).exists()) {
            Toast.makeText(
                this,
                "Не найдено ядро $coreFileName. Собери его и положи в jniLibs — см. README.",
                Toast.LENGTH_LONG
            ).show()
            finish()
            return
        }
        if (!LibretroBridge.loadCore(corePath)) {
            Toast.makeText(this, "Ошибка загрузки ядра $coreFileName", Toast.LENGTH_LONG).show()
            finish()
            return
        }
        // The ROM and save state load on the GL thread through queueEvent, the same thread the
        // renderer draws on, so they never run while the core is in the middle of a frame.
        glView.queueEvent {
            val loaded = LibretroBridge.loadGame(romPath)
            val stateLoaded = if (loaded) {
                // With no pending save state the result counts as success; when the ROM itself
                // fails, the state is never tried.
                pendingSaveStatePath?.let { LibretroBridge.loadState(it) } ?: true
            } else {
                false
            }
            // Results go back to the UI thread for the toasts and the trial timer; the activity
            // may have closed while the GL thread worked, so a finishing or destroyed activity is
            // left alone.
            runOnUiThread {
                if (isFinishing || isDestroyed) return@runOnUiThread
                if (loaded) {
                    emulatorReady = true
                    resumeTrialTimer()
                    // A failed state load only warns; the game keeps running from the fresh start
                    // the core already loaded.
                    if (!stateLoaded) {
                        Toast.makeText(
                            this,
                            "Не удалось загрузить выбранное сохранение",
                            Toast.LENGTH_LONG
                        ).show()
                    }
                } else {
                    Toast.makeText(this, "Ядро не смогло открыть файл ROM", Toast.LENGTH_LONG).show()
                    finish()
                }
            }
        }
    }

    /** Крестовина: позиция касания относительно центра управляет направлением. */
    private fun wireDpad() {
        val dpad = findViewById<View>(R.id.dpad_touch_area) ?: return
        // Returning true for every action keeps this view owning the gesture, so it receives MOVE
        // and UP events after DOWN.
        dpad.setOnTouchListener { v, event ->
            when (event.action) {
                MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE -> {
                    val cx = v.width / 2f
                    val cy = v.height / 2f
                    val dx = event.x - cx
                    val dy = event.y - cy
                    // The dead zone is 18% of the width and applies to both axes. Example: in a
                    // 200 px area it is 36 px, so a touch at (20, 100) gives dx = -80 and dy = 0,
                    // which is LEFT only; a touch at (20, 20) gives LEFT and UP together.
                    val deadzone = v.width * 0.18f
                    var mask = 0
                    if (abs(dx) > deadzone) {
                        if (dx < 0) mask = mask or DPAD_LEFT
                        if (dx > 0) mask = mask or DPAD_RIGHT
                    }
                    if (abs(dy) > deadzone) {
                        if (dy < 0) mask = mask or DPAD_UP
                        if (dy > 0) mask = mask or DPAD_DOWN
                    }
                    dpadMask = mask
                    sendInputState()
                    true
                }
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                    dpadMask = 0
                    sendInputState()
                    true
                }
                else -> true
            }
        }
    }

    private fun wireAnalogStick(system: EmuSystem) {
        if (system != EmuSystem.NINTENDO_64) return

        // Here the ids are looked up without a null fallback, so this assumes the N64 layout
        // contains both the stick area and its thumb.
        val stick = findViewById<View>(R.id.analog_touch_area)
        val thumb = findViewById<View>(R.id.analog_stick_thumb)

        stick.isClickable = true
        stick.setOnTouchListener { v, event ->
            when (event.action) {
                MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE -> {
                    // Stops parent views from intercepting the drag, so sliding the thumb does not
                    // turn into a scroll or another view's gesture.
                    v.parent?.requestDisallowInterceptTouchEvent(true)

                    // Touch coordinates are normalised to -1..1 within the stick
                    // area, with a small dead zone around the center.
                    val rawX = (event.x / v.width * 2f - 1f).coerceIn(-1f, 1f)
                    val rawY = (event.y / v.height * 2f - 1f).coerceIn(-1f, 1f)
                    // Normalising maps the left edge to -1, the center to 0 and the right edge to
                    // 1. Example: in a 200 px area, x = 150 gives 0.5, and x = 110 gives 0.1,
                    // which falls inside the 0.14 dead zone and becomes 0.
                    touchAnalogX = if (abs(rawX) < 0.14f) 0f else rawX
                    touchAnalogY = if (abs(rawY) < 0.14f) 0f else rawY

                    // The thumb follows the clamped values, so it never leaves a 32 dp radius
                    // square around its rest spot.
                    moveAnalogThumb(thumb, touchAnalogX, touchAnalogY)
                    if (event.action == MotionEvent.ACTION_DOWN) {
                        Log.i(LOG_TAG, "N64 touch stick x=$touchAnalogX y=$touchAnalogY")
                    }

                    // The direct send is followed by sendInputState, which sends port 0's final
                    // vector again; there the gamepad 0 stick wins whenever it is non-zero.
                    LibretroBridge.setAnalogState(0, 0, touchAnalogX, n64VerticalForCore(touchAnalogY))
                    sendInputState()
                    true
                }
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                    touchAnalogX = 0f
                    touchAnalogY = 0f
                    moveAnalogThumb(thumb, 0f, 0f)
                    LibretroBridge.setAnalogState(0, 0, touchAnalogX, n64VerticalForCore(touchAnalogY))
                    sendInputState()
                    true
                }
                else -> {
                    LibretroBridge.setAnalogState(0, 0, touchAnalogX, n64VerticalForCore(touchAnalogY))
                    sendInputState()
                    true
                }
            }
        }
    }

    /**
     * Example: at density 3.0 the radius is 96 px, so a value of (0.5, -1) moves the thumb 48 px
     * right and 96 px up.
     */
    private fun moveAnalogThumb(thumb: View, x: Float, y: Float) {
        val dp = resources.displayMetrics.density
        val radius = 32f * dp
        thumb.translationX = x * radius
        thumb.translationY = y * radius
    }

    /**
     * Every button except L reports press and release through one shared listener built from this
     * id-to-mask map.
     */
    private fun wireActionButtons(system: EmuSystem) {
        // view id -> битовая маска кнопки
        val buttonMap = mutableMapOf(
            R.id.btn_a     to A_MASK,
            R.id.btn_b     to B_MASK,
            R.id.btn_start to START_MASK,
        )

        // L gives only a short pulse: on N64 each press sets L_MASK and a delayed post clears it
        // 90 ms later, whether or not the finger is still down. All touch events are consumed, so
        // releasing L changes nothing.
        findViewById<Button>(R.id.btn_l).setOnTouchListener { view, event ->
            if (system == EmuSystem.NINTENDO_64 && event.action == MotionEvent.ACTION_DOWN) {
                buttonMask = buttonMask or L_MASK
                sendInputState()
                // If a second press comes within 90 ms, both clears still run, and the first one
                // clears L early.
                view.postDelayed({
                    buttonMask = buttonMask and L_MASK.inv()
                    sendInputState()
                }, 90)
            }
            true
        }
        buttonMap[R.id.btn_r] = R_MASK
        buttonMap[R.id.btn_z] = Z_MASK
        buttonMap[R.id.btn_c_up] = C_UP_MASK
        buttonMap[R.id.btn_c_down] = C_DOWN_MASK
        buttonMap[R.id.btn_c_left] = C_LEFT_MASK
        buttonMap[R.id.btn_c_right] = C_RIGHT_MASK

        // DOWN sets the button's bit and UP or CANCEL clears it; other actions such as MOVE leave
        // the mask unchanged but still resend the full state.
        for ((viewId, mask) in buttonMap) {
            findViewById<Button>(viewId).setOnTouchListener { _, event ->
                when (event.action) {
                    MotionEvent.ACTION_DOWN -> buttonMask = buttonMask or mask
                    MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> buttonMask = buttonMask and mask.inv()
                }
                sendInputState()
                true
            }
        }
    }

    /**
     * Builds and sends the whole input picture: port 0 joins touch and gamepad 0, and ports 1..3
     * carry gamepads only. Resending all ports on each call means a caller never has to track what
     * changed.
     */
    private fun sendInputState() {
        // Маска кнопок локального игрока (порт 0).
        val localMask = dpadMask or buttonMask or gamepadMaskByPlayer[0]
        LibretroBridge.setInputState(0, localMask)
        // Port 0 picks gamepad 0's analog vector when either axis is non-zero, otherwise the touch
        // stick; the two are never added together.
        val localAnalog = n64AnalogForPlayer(0).takeIf {
            abs(it.first) > 0f || abs(it.second) > 0f
        } ?: (touchAnalogX to touchAnalogY)
        LibretroBridge.setAnalogState(0, 0, localAnalog.first, n64VerticalForCore(localAnalog.second))

        // Остальные геймпады — порты 1..3.
        for (player in 1 until MAX_GAMEPAD_PLAYERS) {
            val mask = gamepadMaskByPlayer[player]
            LibretroBridge.setInputState(player, mask)
            val analog = n64AnalogForPlayer(player)
            LibretroBridge.setAnalogState(player, 0, analog.first, n64VerticalForCore(analog.second))
        }
    }

    /**
     * Applied to every vertical value before it reaches the core. It reads the stored preference
     * on each call, so a change made in the stick inversion dialog takes effect at the next input
     * update.
     */
    private fun n64VerticalForCore(value: Float): Float {
        val romName = currentRomPath?.let { File(it).nameWithoutExtension }.orEmpty()
        val dukeNukemNeedsSwap = currentSystem == EmuSystem.NINTENDO_64 &&
            (currentGameTitle.contains("duke nukem", ignoreCase = true) ||
                romName.contains("duke nukem", ignoreCase = true))
        val inputNeedsSwap = getSharedPreferences(N64_CONTROL_PREFS, MODE_PRIVATE)
            .getBoolean(N64_INVERT_VERTICAL_KEY, false)
        // The vertical axis is flipped when either the user setting or the
        // Duke Nukem title match asks for it; both together cancel out.
        return if (dukeNukemNeedsSwap xor inputNeedsSwap) -value else value
    }

    /**
     * Outside N64 the result is always (0, 0). Otherwise a non-zero stick vector is returned as
     * is, and only a centered stick falls back to D-pad bits.
     */
    private fun n64AnalogForPlayer(player: Int): Pair<Float, Float> {
        if (currentSystem != EmuSystem.NINTENDO_64) return 0f to 0f
        val raw = gamepadAnalogXByPlayer[player] to gamepadAnalogYByPlayer[player]
        if (abs(raw.first) > 0f || abs(raw.second) > 0f) return raw

        // Without analog input, the held D-pad directions become a
        // full-deflection stick vector.
        val mask = gamepadMaskByPlayer[player]
        // Left wins over right and up over down when both are held. Example: UP and RIGHT held
        // give (1, -1), since up is negative on this axis.
        val x = when {
            (mask and DPAD_LEFT) != 0 -> -1f
            (mask and DPAD_RIGHT) != 0 -> 1f
            else -> 0f
        }
        val y = when {
            (mask and DPAD_UP) != 0 -> -1f
            (mask and DPAD_DOWN) != 0 -> 1f
            else -> 0f
        }
        return x to y
    }

    /**
     * A device counts as a gamepad if it reports gamepad or joystick sources or any one of six
     * common face or menu keys; null and virtual devices never count.
     */
    private fun isPhysicalGamepad(device: InputDevice?): Boolean {
        if (device == null || device.isVirtual) return false
        val gamepadSource = device.sources and InputDevice.SOURCE_GAMEPAD == InputDevice.SOURCE_GAMEPAD
        val joystickSource = device.sources and InputDevice.SOURCE_JOYSTICK == InputDevice.SOURCE_JOYSTICK
        return gamepadSource || joystickSource || device.hasKeys(
            KeyEvent.KEYCODE_BUTTON_A,
            KeyEvent.KEYCODE_BUTTON_B,
            KeyEvent.KEYCODE_BUTTON_X,
            KeyEvent.KEYCODE_BUTTON_Y,
            KeyEvent.KEYCODE_BUTTON_START,
            KeyEvent.KEYCODE_BUTTON_SELECT
        ).any { it }
    }

    private fun hasConnectedGamepad(): Boolean =
        InputDevice.getDeviceIds().any { deviceId -> isPhysicalGamepad(InputDevice.getDevice(deviceId)) }

    /**
     * True once any device has been given a slot, which happens on its first key or motion event,
     * not merely when it connects.
     */
    private fun gamepadCurrentlyInUse(): Boolean = playerSlotByDeviceId.isNotEmpty()

    /**
     * The touch overlay and the exit button are hidden on TV devices or once a gamepad has sent
     * input. The display mode button is hidden in every case.
     */
    private fun refreshGamepadPresence() {
        val uiModeType = resources.configuration.uiMode and Configuration.UI_MODE_TYPE_MASK
        val isTelevision = uiModeType == Configuration.UI_MODE_TYPE_TELEVISION
        val hidePhoneOverlay = isTelevision || gamepadCurrentlyInUse()
        controlsContainer?.visibility = if (hidePhoneOverlay) View.GONE else View.VISIBLE
        exitButton?.visibility = if (hidePhoneOverlay) View.GONE else View.VISIBLE
        findViewById<Button>(R.id.btn_display_mode)?.visibility = View.GONE
        // With the touch overlay back, stale gamepad input is cleared.
        if (!hidePhoneOverlay) {
            // The loop stops at the first player with a held button, then clears every player's
            // mask and both stick arrays and sends one update.
            for (player in gamepadMaskByPlayer.indices) {
                if (gamepadMaskByPlayer[player] != 0) {
                    gamepadMaskByPlayer.fill(0)
                    gamepadAnalogXByPlayer.fill(0f)
                    gamepadAnalogYByPlayer.fill(0f)
                    sendInputState()
                    return
                }
            }
        }
    }

    /**
     * Slots are kept per device id for the activity's life, or until the device is removed.
     */
    private fun playerSlotFor(deviceId: Int): Int {
        playerSlotByDeviceId[deviceId]?.let { return it }
        // ShanWan в режиме SPLIT виден как два Android-устройства; второй узел
        // получает слот уже назначенного первого узла.
        val sourceDevice = InputDevice.getDevice(deviceId)
        // Two nodes of a split controller are matched when exactly one of them has hat axes and
        // exactly one has action buttons; the second node then shares the first one's slot, so
        // both halves drive one player.
        if (sourceDevice != null && sourceDevice.isShanWanTwinUsbJoystick()) {
            val existingSplitSlot = playerSlotByDeviceId.entries.firstOrNull { (existingDeviceId, _) ->
                val existingDevice = InputDevice.getDevice(existingDeviceId)
                existingDevice != null &&
                    existingDevice.isShanWanTwinUsbJoystick() &&
                    existingDevice.isSplitShanWanCompanion(sourceDevice)
            }?.value
            if (existingSplitSlot != null) {
                playerSlotByDeviceId[deviceId] = existingSplitSlot
                refreshGamepadPresence()
                Log.i(LOG_TAG, "ShanWan split input $deviceId joined player $existingSplitSlot")
                return existingSplitSlot
            }
        }
        // The lowest free slot wins. Example: with devices in slots 0 and 2, a new device gets
        // slot 1; with all four slots taken, it shares slot 3.
        val usedSlots = playerSlotByDeviceId.values.toSet()
        val slot = (0 until MAX_GAMEPAD_PLAYERS).firstOrNull { it !in usedSlots } ?: (MAX_GAMEPAD_PLAYERS - 1)
        playerSlotByDeviceId[deviceId] = slot
        refreshGamepadPresence()
        return slot
    }

    /**
     * Also runs right after onCreate, when resumeTrialTimer still returns early because the game
     * is not loaded yet.
     */
    override fun onResume() {
        super.onResume()
        // After trial expiry, returning to the activity must not restart emulation, so the
        // renderer and the bridge stay paused.
        if (!trialExpired) {
            emuRenderer.setPausedForUi(false)
            LibretroBridge.resume()
            resumeTrialTimer()
        }
        // A null handler makes InputManager deliver device callbacks on the main looper, the same
        // thread the input fields are used on.
        inputManager?.registerInputDeviceListener(inputDeviceListener, null)
        refreshGamepadPresence()
    }

    /**
     * Called when the activity handles a configuration change itself; the overlay layout and its
     * visibility are then rebuilt for the new size and mode.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        applyTouchControlsMode()
        refreshGamepadPresence()
        glView.requestLayout()
    }

    /**
     * Pausing mirrors onResume: the trial session closes first so background time is not counted,
     * then the renderer and core stop.
     */
    override fun onPause() {
        super.onPause()
        pauseTrialTimer()
        emuRenderer.setPausedForUi(true)
        LibretroBridge.pause()
        inputManager?.unregisterInputDeviceListener(inputDeviceListener)
    }

    /**
     * A pointer-up inside the visible menu button is delivered straight to its
     * click listener before the GL view can take the touch stream.
     */
    override fun dispatchTouchEvent(event: MotionEvent): Boolean {
        // Only the final UP is checked, and only inside the menu button's on-screen visible rect.
        // A hidden button has no visible rect, so the touch then goes through normal dispatch.
        if (event.actionMasked == MotionEvent.ACTION_UP) {
            val button = exitButton
            if (button != null && containsRawPoint(button, event.rawX, event.rawY)) {
                Log.i(LOG_TAG, "menu touch intercepted before GLSurfaceView")
                button.performClick()
                return true
            }
        }
        return super.dispatchTouchEvent(event)
    }

    /**
     * Compares raw screen coordinates with global visible bounds, which are both in screen space,
     * so the check does not depend on which view first receives the touch.
     */
    private fun containsRawPoint(view: View, rawX: Float, rawY: Float): Boolean {
        val bounds = Rect()
        return view.getGlobalVisibleRect(bounds) &&
            bounds.contains(rawX.toInt(), rawY.toInt())
    }

    // Кнопки MODE и START отдельных моделей геймпадов обрабатываются до общей
    // раскладки: одни дают START, другие открывают игровое меню.
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        val device = event.device
        if (device != null && !device.isVirtual) {
            // For MODE the order is: the first device match gets a START press and release, the
            // twin-USB match opens the menu on the first DOWN only, and any other device also gets
            // START. Each case consumes the key.
            if (event.keyCode == KeyEvent.KEYCODE_BUTTON_MODE) {
                if (device.isGameSirX5Lite()) {
                    handleGamepadFlag(event, START_MASK)
                    return true
                }
                if (device.isShanWanTwinUsbJoystick()) {
                    // Only the first DOWN opens the menu; key repeats and the UP are consumed
                    // without effect, so holding the key does not reopen it.
                    if (event.action == KeyEvent.ACTION_DOWN && event.repeatCount == 0) {
                        playerSlotFor(event.deviceId)
                        showExitMenu()
                    }
                    return true
                }
                handleGamepadFlag(event, START_MASK)
                return true
            } else if (event.keyCode == KeyEvent.KEYCODE_BUTTON_START) {
                // For START, the twin-USB match acts as a plain START, while the vendor-only match
                // opens the menu; every other device falls through to the general mapping below.
                if (device.isShanWanTwinUsbJoystick()) {
                    handleGamepadFlag(event, START_MASK)
                    return true
                }
                if (device.isPs4ModeStartController()) {
                    if (event.action == KeyEvent.ACTION_DOWN && event.repeatCount == 0) {
                        // The device gets its player slot before the menu opens.
                        playerSlotFor(event.deviceId)
                        showExitMenu()
                    }
                    return true
                }
            }
        }
        // Keys without a mapping, and any key from a virtual device, go to the normal dispatch, so
        // Back and menu keys keep their usual meaning.
        if (handleGamepadKey(event)) return true
        return super.dispatchKeyEvent(event)
    }

    /**
     * The mapping comes from GamepadMapping for the current system, so user bindings and presets
     * change which flag a key code sets.
     */
    private fun handleGamepadKey(event: KeyEvent): Boolean {
        val device = event.device
        if (device == null || device.isVirtual) return false
        val mappedSystem = currentSystem ?: return false
        // A null flag means the key is not bound for this system, and the event is not consumed.
        val flag = gamepadFlagFor(mappedSystem, event.keyCode) ?: return false
        return handleGamepadFlag(event, flag)
    }

    /**
     * Every call first assigns the device a slot, which can hide the touch overlay. DOWN sets the
     * flag bit and UP clears it; any other action returns false so the key continues in normal
     * dispatch.
     */
    private fun handleGamepadFlag(event: KeyEvent, flag: Int): Boolean {
        val player = playerSlotFor(event.deviceId)
        when (event.action) {
            KeyEvent.ACTION_DOWN -> gamepadMaskByPlayer[player] = gamepadMaskByPlayer[player] or flag
            KeyEvent.ACTION_UP -> gamepadMaskByPlayer[player] = gamepadMaskByPlayer[player] and flag.inv()
            else -> return false
        }

        // On N64 the held D-pad keys are mirrored into the analog stick vector.
        if (currentSystem == EmuSystem.NINTENDO_64 &&
            (flag and DPAD_BITS) != 0
        ) {
            // Only D-pad flags rewrite the N64 stick vector, and they rewrite it from the whole
            // current mask, so releasing one direction while holding another keeps that other
            // direction at full deflection.
            val mask = gamepadMaskByPlayer[player]
            gamepadAnalogXByPlayer[player] = when {
                (mask and DPAD_LEFT) != 0 -> -1f
                (mask and DPAD_RIGHT) != 0 -> 1f
                else -> 0f
            }
            gamepadAnalogYByPlayer[player] = when {
                (mask and DPAD_UP) != 0 -> -1f
                (mask and DPAD_DOWN) != 0 -> 1f
                else -> 0f
            }
            Log.i(
                LOG_TAG,
                "N64 D-pad key=${event.keyCode} action=${event.action} slot=$player " +
                    "analog=${gamepadAnalogXByPlayer[player]},${gamepadAnalogYByPlayer[player]}"
            )
        }
        sendInputState()
        return true
    }

    // Controllers with special START/MODE handling, matched by vendor/product id.
    private fun InputDevice.isPs4ModeStartController(): Boolean = vendorId == 0x054C
    private fun InputDevice.isShanWanTwinUsbJoystick(): Boolean =
        vendorId == 0x20BC && productId == 0x5500
    /**
     * Example: a node with a hat but no face buttons, paired with one that has face buttons but no
     * hat, counts as a companion; two full controllers do not.
     */
    private fun InputDevice.isSplitShanWanCompanion(existingDevice: InputDevice): Boolean =
        hasHat(this) != hasHat(existingDevice) &&
            hasActionButtons(this) != hasActionButtons(existingDevice)
    private fun InputDevice.isGameSirX5Lite(): Boolean =
        vendorId == 0x3537 && productId == 0x1116

    /**
     * This is the only point where a key code is turned into an input flag for the general gamepad
     * path.
     */
    private fun gamepadFlagFor(system: EmuSystem, keyCode: Int): Int? =
        GamepadMapping.actionFor(this, system, keyCode)

    /**
     * Takes motion that no view consumed. It uses the same filter as the GL view's listener and
     * falls through to the system when the event is not handled.
     */
    override fun onGenericMotionEvent(event: MotionEvent): Boolean {
        val device = event.device
        if (event.action == MotionEvent.ACTION_MOVE &&
            device != null &&
            !device.isVirtual &&
            isGamepadMotionDevice(device) &&
            handleGamepadMotion(event)
        ) return true
        return super.onGenericMotionEvent(event)
    }

    /**
     * Hat axes alone are enough, so a controller that reports its D-pad only as HAT_X or HAT_Y
     * still counts.
     */
    private fun isGamepadMotionDevice(device: InputDevice): Boolean {
        return device.sources and InputDevice.SOURCE_GAMEPAD == InputDevice.SOURCE_GAMEPAD ||
            device.sources and InputDevice.SOURCE_JOYSTICK == InputDevice.SOURCE_JOYSTICK ||
            device.getMotionRange(MotionEvent.AXIS_HAT_X) != null ||
            device.getMotionRange(MotionEvent.AXIS_HAT_Y) != null
    }

    /**
     * Runs for each ACTION_MOVE from a gamepad. For N64 it fills the analog arrays and sends the
     * right stick at once; for other systems it turns hat or left-stick position into D-pad bits.
     * In both cases the full state is resent at the end.
     */
    private fun handleGamepadMotion(event: MotionEvent): Boolean {
        val mappedSystem = currentSystem ?: return false
        val player = playerSlotFor(event.deviceId)
        if (mappedSystem == EmuSystem.NINTENDO_64) {
            // Left stick (X/Y) is the N64 analog stick.
            gamepadAnalogXByPlayer[player] = readAxis(event, MotionEvent.AXIS_X)
            // The right stick goes straight to analog index 1 of this player's port, without the
            // vertical flip that the left stick gets.
            gamepadAnalogYByPlayer[player] = readAxis(event, MotionEvent.AXIS_Y)
            // Right stick is read from Z/RZ.
            LibretroBridge.setAnalogState(
                player,
                1,
                readAxis(event, MotionEvent.AXIS_Z),
                readAxis(event, MotionEvent.AXIS_RZ)
            )
        }

        // Hat values beyond the threshold take priority over the left stick; otherwise the left
        // stick decides the direction.
        val hatX = readAxis(event, MotionEvent.AXIS_HAT_X)
        val hatY = readAxis(event, MotionEvent.AXIS_HAT_Y)
        val x = when {
            abs(hatX) > AXIS_THRESHOLD -> hatX
            else -> readAxis(event, MotionEvent.AXIS_X)
        }
        val y = when {
            abs(hatY) > AXIS_THRESHOLD -> hatY
            else -> readAxis(event, MotionEvent.AXIS_Y)
        }

        // On N64 a pressed hat replaces the left-stick vector stored above, so the D-pad steers
        // the analog stick at full strength.
        if (mappedSystem == EmuSystem.NINTENDO_64 &&
            (abs(hatX) > AXIS_THRESHOLD || abs(hatY) > AXIS_THRESHOLD)
        ) {
            // D-pad в виде HAT-осей задаёт аналоговый вектор N64.
            gamepadAnalogXByPlayer[player] = hatX
            gamepadAnalogYByPlayer[player] = hatY
            Log.i(LOG_TAG, "N64 HAT slot=$player x=$hatX y=$hatY")
        }
        // On N64, each motion event clears the player's D-pad bits, so directions from motion
        // reach the core only through the analog vector.
        if (mappedSystem == EmuSystem.NINTENDO_64) {
            gamepadMaskByPlayer[player] = gamepadMaskByPlayer[player] and DPAD_BITS.inv()
        } else {
            // Example with the 0.5 threshold: x = -0.7 and y = 0.3 set LEFT only; only the four
            // D-pad bits are replaced, so held action buttons stay set.
            var mask = 0
            if (x <= -AXIS_THRESHOLD) mask = mask or DPAD_LEFT
            if (x >= AXIS_THRESHOLD) mask = mask or DPAD_RIGHT
            if (y <= -AXIS_THRESHOLD) mask = mask or DPAD_UP
            if (y >= AXIS_THRESHOLD) mask = mask or DPAD_DOWN
            gamepadMaskByPlayer[player] = (gamepadMaskByPlayer[player] and DPAD_BITS.inv()) or mask
        }
        sendInputState()
        return true
    }

    /**
     * The dead zone is the axis's flat value for that source, or 0.25 when the range is unknown.
     * Example: with flat 0.1, a reading of 0.05 becomes 0 and 0.3 passes through unchanged.
     */
    private fun readAxis(event: MotionEvent, axis: Int): Float {
        val value = event.getAxisValue(axis)
        val range = event.device?.getMotionRange(axis, event.source)
        val deadzone = range?.flat ?: 0.25f
        return if (abs(value) < deadzone) 0f else value
    }

    /**
     * The button reference is kept because the touch dispatch and the gamepad visibility logic
     * both reach it through exitButton.
     */
    private fun wireExitButton() {
        exitButton = findViewById<Button>(R.id.btn_exit).also { button ->
            button.setOnClickListener { showExitMenu() }
        }
    }

    /** System Back opens the game menu instead of closing the activity. */
    private fun interceptSystemBack() {
        // The callback is tied to this activity's lifecycle and stays enabled, so Back never
        // closes the game directly.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() = showExitMenu()
        })
    }

    /**
     * Pauses everything first, then lists its actions. An item's action runs only after the menu
     * has closed, and canceling resumes play.
     */
    private fun showExitMenu() {
        // A menu that is already showing absorbs repeated requests from Back, the button or
        // controller keys.
        if (menuDialog?.isShowing == true) {
            Log.i(LOG_TAG, "menu request ignored: dialog already exists")
            return
        }
        Log.i(LOG_TAG, "opening game menu")
        // Core, renderer and trial timer are all paused, so menu time counts neither as play nor
        // as trial time.
        LibretroBridge.pause()
        emuRenderer.setPausedForUi(true)
        pauseTrialTimer()
        // The item texts are also the keys in the match below, so any change to a label has to be
        // made in both places.
        val options = mutableListOf("Продолжить игру", "Сохранить игру", "Загрузить игру")
        options.add("Режим экрана")
        if (currentSystem == EmuSystem.NINTENDO_64) {
            options.add("Графика N64")
            options.add("Звук")
            options.add("Инверсия стика")
        }
        // Gamepad settings are offered only after a pad has sent input in this session.
        if (gamepadCurrentlyInUse()) options.add("Настройка геймпада")
        options.add("Выйти в библиотеку")
        // Item clicks only store the chosen action here. AlertDialog closes itself after an item
        // click, and the dismiss listener then runs the action, so the next dialog never opens on
        // top of a closing menu.
        var deferredAction: (() -> Unit)? = null
        val dialog = AlertDialog.Builder(this)
            .setTitle("Меню")
            .setItems(options.toTypedArray()) { _, which ->
                val item = options[which]
                Log.i(LOG_TAG, "menu action: $item")
                // Items that open another dialog leave the game paused; that dialog is then
                // responsible for calling resumeGameAfterSettings or coming back here.
                deferredAction = when (item) {
                    "Продолжить игру" -> ::resumeGameAfterSettings
                    "Загрузить игру" -> { { showLoadStatesMenu() } }
                    "Сохранить игру" -> { { showSaveStatesMenu() } }
                    "Режим экрана" -> { { showTouchControlsModeDialog() } }
                    "Настройка геймпада" -> {
                        {
                            val system = currentSystem
                            if (system != null) showGamepadSettings(system) else resumeGameAfterSettings()
                        }
                    }
                    "Графика N64" -> { { showN64GraphicsSettings() } }
                    "Звук" -> { { showN64AudioSettings() } }
                    "Инверсия стика" -> { { showN64StickInversionSettings() } }
                    "Выйти в библиотеку" -> ::finish
                    else -> ::resumeGameAfterSettings
                }
            }
            .setOnCancelListener { deferredAction = ::resumeGameAfterSettings }
            .create()
        // menuDialog is cleared only if it still points at this dialog, so an older dismiss cannot
        // erase a newer menu.
        dialog.setOnDismissListener {
            if (menuDialog === dialog) menuDialog = null
            val action = deferredAction
            deferredAction = null
            // Следующее окно показываем после завершения dismiss текущего меню.
            if (action != null && !isFinishing) window.decorView.post(action)
        }
        // Stored before show so a request arriving while the menu opens is already refused.
        menuDialog = dialog
        dialog.show()
    }

    /**
     * The choice takes effect immediately on each tap; any way of closing the dialog, including
     * the positive button, resumes the game through the dismiss listener.
     */
    private fun showTouchControlsModeDialog() {
        val modes = TouchControlsMode.entries
        AlertDialog.Builder(this)
            .setTitle("Режим экрана")
            .setSingleChoiceItems(
                modes.map { it.title }.toTypedArray(),
                modes.indexOf(touchControlsMode)
            ) { _, which ->
                touchControlsMode = modes[which]
                // The mode lives only in this field, so it goes back to FULL_OVERLAY the next time
                // the activity is created.
                applyTouchControlsMode()
            }
            .setPositiveButton("Продолжить игру", null)
            .create()
            .also { dialog ->
                dialog.setOnDismissListener { resumeGameAfterSettings() }
                dialog.show()
            }
    }

    /**
     * The preset is stored and also sent to the bridge, but the toast tells the user to restart
     * the game for it to apply. Both a choice and a cancel resume play directly.
     */
    private fun showN64GraphicsSettings() {
        val selected = N64GraphicsSettings.current(this)
        val presets = N64GraphicsSettings.Preset.entries
        AlertDialog.Builder(this)
            .setTitle("Графика Nintendo 64")
            .setSingleChoiceItems(
                presets.map { "${it.title}\n${it.summary}" }.toTypedArray(),
                presets.indexOf(selected)
            ) { dialog, which ->
                N64GraphicsSettings.set(this, presets[which])
                LibretroBridge.setN64GraphicsPreset(presets[which].nativeCode)
                dialog.dismiss()
                Toast.makeText(this, "Выйдите в библиотеку и запустите игру заново — тогда режим применится", Toast.LENGTH_LONG).show()
                resumeGameAfterSettings()
            }
            .setOnCancelListener { resumeGameAfterSettings() }
            .show()
    }

    /**
     * The audio profile is only stored; loadAndStart reads it on the next launch, and the dismiss
     * listener resumes play.
     */
    private fun showN64AudioSettings() {
        val uiModeType = resources.configuration.uiMode and Configuration.UI_MODE_TYPE_MASK
        val isTelevision = uiModeType == Configuration.UI_MODE_TYPE_TELEVISION
        val selected = AudioSettings.current(this, isTelevision)
        val presets = AudioSettings.Profile.entries
        AlertDialog.Builder(this)
            .setTitle("Звук")
            .setSingleChoiceItems(
                presets.map { "${it.title}\n${it.summary}" }.toTypedArray(),
                presets.indexOf(selected)
            ) { dialog, which ->
                AudioSettings.set(this, presets[which])
                // Unlike the graphics dialog, nothing is sent to the bridge here.
                Toast.makeText(this, "Настройка применится при следующем запуске игры", Toast.LENGTH_LONG).show()
                dialog.dismiss()
            }
            .create()
            .also { dialog ->
                dialog.setOnDismissListener { resumeGameAfterSettings() }
                dialog.show()
            }
    }

    // Choice 0 keeps the vertical axis as is, choice 1 inverts it.
    private fun showN64StickInversionSettings() {
        // The same prefs file and key are read by n64VerticalForCore, so the new choice applies at
        // the next input update without a restart.
        val prefs = getSharedPreferences(N64_CONTROL_PREFS, MODE_PRIVATE)
        val selectedChoice = if (prefs.getBoolean(N64_INVERT_VERTICAL_KEY, false)) 1 else 0
        AlertDialog.Builder(this)
            .setTitle("Инверсия стика")
            .setSingleChoiceItems(
                arrayOf(
                    "Обычная\nВверх на стике — вверх в игре",
                    "Инвертировать вертикаль\nВверх на стике — вниз в игре"
                ),
                selectedChoice
            ) { dialog, which ->
                prefs.edit()
                    .putBoolean(N64_INVERT_VERTICAL_KEY, which == 1)
                    .apply()
                dialog.dismiss()
                Toast.makeText(
                    this,
                    "Инверсия стика: ${if (which == 1) "включена" else "выключена"}",
                    Toast.LENGTH_SHORT
                ).show()
            }
            .create()
            .also { dialog ->
                dialog.setOnDismissListener { resumeGameAfterSettings() }
                dialog.show()
            }
    }

    /**
     * The save dialog can also create and delete states; the load dialog only lists them for
     * loading.
     */
    private fun showSaveStatesMenu() = showStatesDialog(allowDelete = true)

    private fun showLoadStatesMenu() = showStatesDialog(allowDelete = false)

    /**
     * Builds the list by hand inside a scroll view. Returns silently if no game is set, and either
     * mode's Back or cancel goes back to the game menu.
     */
    private fun showStatesDialog(allowDelete: Boolean) {
        val system = currentSystem ?: return
        val romPath = currentRomPath ?: return
        val gameTitle = currentGameTitle
        val padding = (16 * resources.displayMetrics.density).toInt()
        val container = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(padding, padding / 2, padding, padding / 2)
        }

        // Declared before the buttons so their click handlers can close the dialog; it is assigned
        // before show, so any click that reaches a handler finds it initialized.
        lateinit var dialog: AlertDialog
        if (allowDelete) {
            container.addView(Button(this).apply {
                text = "+ Создать сохранение"
                setOnClickListener {
                    // createFile can return null, and then saved is false; a failed save deletes
                    // any file it created, so no empty entry shows up in the list.
                    val file = SaveStateStore.createFile(this@EmulatorActivity, system, romPath)
                    val saved = file?.let { LibretroBridge.saveState(it.absolutePath) } == true
                    if (saved) {
                        Toast.makeText(this@EmulatorActivity, "Сохранение создано", Toast.LENGTH_SHORT).show()
                        dialog.dismiss()
                        // After a successful save the dialog is rebuilt, so the list shows the new
                        // entry.
                        showSaveStatesMenu()
                    } else {
                        file?.delete()
                        Toast.makeText(this@EmulatorActivity, "Не удалось сохранить игру", Toast.LENGTH_LONG).show()
                    }
                }
            })
        }

        // States are listed for this system and ROM only, so other games' states never show here.
        val saves = SaveStateStore.list(this, system, romPath)
        if (saves.isEmpty()) {
            container.addView(TextView(this).apply {
                text = if (allowDelete) "Сохранений пока нет." else "Нет сохранений для этой игры."
                setPadding(0, padding, 0, padding)
            })
        } else {
            // The timestamp uses a fixed Russian locale, and the label combines the game title
            // with createdAt, for example the title, then "05.03.2024 14:30" on the next line.
            val formatter = SimpleDateFormat("dd.MM.yyyy HH:mm", Locale("ru", "RU"))
            saves.forEach { save ->
                val row = LinearLayout(this).apply {
                    orientation = LinearLayout.HORIZONTAL
                    gravity = Gravity.CENTER_VERTICAL
                    setPadding(0, 4, 0, 4)
                }
                // The same label appears in the row and in the delete confirmation, so the user
                // sees which state is about to be removed.
                val label = "$gameTitle\n${formatter.format(Date(save.createdAt))}"
                if (allowDelete) {
                    row.addView(TextView(this).apply {
                        text = label
                        layoutParams = LinearLayout.LayoutParams(
                            0,
                            LinearLayout.LayoutParams.WRAP_CONTENT,
                            1f
                        )
                        setPadding(0, padding / 2, 0, padding / 2)
                    })
                    // Deleting asks for confirmation; on success the whole dialog is rebuilt
                    // without the removed row, and on failure it stays as it is.
                    row.addView(Button(this).apply {
                        text = "🗑"
                        contentDescription = "Удалить сохранение"
                        setOnClickListener {
                            AlertDialog.Builder(this@EmulatorActivity)
                                .setTitle("Удалить сохранение?")
                                .setMessage(label)
                                .setPositiveButton("Удалить") { _, _ ->
                                    if (SaveStateStore.delete(save)) {
                                        dialog.dismiss()
                                        showSaveStatesMenu()
                                    } else {
                                        Toast.makeText(this@EmulatorActivity, "Не удалось удалить сохранение", Toast.LENGTH_LONG).show()
                                    }
                                }
                                .setNegativeButton("Отмена", null)
                                .show()
                        }
                    })
                } else {
                    row.addView(Button(this).apply {
                        text = label
                        isAllCaps = false
                        gravity = Gravity.START or Gravity.CENTER_VERTICAL
                        setOnClickListener {
                            // A successful load closes the list and resumes play; a failed load
                            // keeps the dialog open so another state can be tried.
                            if (LibretroBridge.loadState(save.file.absolutePath)) {
                                Toast.makeText(this@EmulatorActivity, "Сохранение загружено", Toast.LENGTH_SHORT).show()
                                dialog.dismiss()
                                resumeGameAfterSettings()
                            } else {
                                Toast.makeText(this@EmulatorActivity, "Не удалось загрузить сохранение", Toast.LENGTH_LONG).show()
                            }
                        }
                    })
                }
                container.addView(row)
            }
        }

        // Closing with a button does not cancel the dialog, so only Back and cancel return to the
        // game menu; the create and delete paths reopen this dialog themselves.
        dialog = AlertDialog.Builder(this)
            .setTitle(if (allowDelete) "Сохранения: $gameTitle" else "Загрузить: $gameTitle")
            .setView(ScrollView(this).apply { addView(container) })
            .setNegativeButton("Назад") { _, _ -> showExitMenu() }
            .setOnCancelListener { showExitMenu() }
            .create()
        dialog.show()
    }

    /**
     * Single entry point for gamepad settings; the sub-dialogs return here through it.
     */
    private fun showGamepadSettings(system: EmuSystem) {
        showLegacyGamepadSettings(system)
    }

    /**
     * Reset asks for confirmation and then reopens this menu whether confirmed or not; canceling
     * this menu resumes the game.
     */
    private fun showLegacyGamepadSettings(system: EmuSystem) {
        AlertDialog.Builder(this)
            .setTitle("Геймпад: ${system.displayName}")
            .setMessage("Текущая схема: ${GamepadMapping.schemeName(this, system)}")
            .setItems(arrayOf("Выбрать готовую схему", "Назначить кнопки вручную", "Сбросить к стандартным")) { _, which ->
                when (which) {
                    0 -> showGamepadPresets(system)
                    1 -> showManualGamepadBindings(system)
                    2 -> AlertDialog.Builder(this)
                        .setTitle("Сбросить настройки?")
                        .setMessage("Будет восстановлена стандартная раскладка ${system.displayName}.")
                        .setPositiveButton("Сбросить") { _, _ ->
                            GamepadMapping.reset(this, system)
                            Toast.makeText(this, "Стандартная схема восстановлена", Toast.LENGTH_SHORT).show()
                            showGamepadSettings(system)
                        }
                        .setNegativeButton("Отмена") { _, _ -> showGamepadSettings(system) }
                        .show()
                }
            }
            .setOnCancelListener { resumeGameAfterSettings() }
            .show()
    }

    /**
     * Applying a preset returns to the settings menu instead of resuming, so the user can keep
     * adjusting.
     */
    private fun showGamepadPresets(system: EmuSystem) {
        val presets = GamepadMapping.presetsFor(system)
        AlertDialog.Builder(this)
            .setTitle("Готовая схема")
            .setItems(presets.map { it.title }.toTypedArray()) { _, which ->
                GamepadMapping.applyPreset(this, system, presets[which])
                Toast.makeText(this, "Схема: ${presets[which].title}", Toast.LENGTH_SHORT).show()
                showGamepadSettings(system)
            }
            .setOnCancelListener { showGamepadSettings(system) }
            .show()
    }

    /**
     * Each row shows the action's current binding, read again each time the list opens, so changes
     * show up on return.
     */
    private fun showManualGamepadBindings(system: EmuSystem) {
        val actions = GamepadMapping.actionsFor(system)
        AlertDialog.Builder(this)
            .setTitle("Ручное назначение")
            .setMessage("Выберите действие, затем нажмите кнопку на геймпаде.")
            .setItems(actions.map { "${it.title}: ${GamepadMapping.bindingLabel(this, system, it)}" }.toTypedArray()) { _, which ->
                captureGamepadButton(system, actions[which])
            }
            .setOnCancelListener { showGamepadSettings(system) }
            .show()
    }

    /**
     * Waits for one hardware key and binds it to the chosen action, then goes back to the binding
     * list.
     */
    private fun captureGamepadButton(system: EmuSystem, action: GamepadMapping.Action) {
        // Set whenever the dialog closes on purpose, so the cancel listener does not reopen the
        // binding list a second time.
        var captured = false
        val dialog = AlertDialog.Builder(this)
            .setTitle("${action.title}: нажмите кнопку")
            .setMessage("Нажмите нужную кнопку или направление на геймпаде.")
            .setNegativeButton("Отмена") { _, _ ->
                captured = true
                showManualGamepadBindings(system)
            }
            .create()
        dialog.setOnKeyListener { _, keyCode, event ->
            // Closing from the Back key is a normal cancellation; it must not be
            // stored as a binding for the chosen action.
            if (event.action != KeyEvent.ACTION_DOWN || event.repeatCount != 0) return@setOnKeyListener true
            // Returning false hands Back to the dialog's own handling, which cancels it, and the
            // cancel listener then reopens the list.
            if (keyCode == KeyEvent.KEYCODE_BACK) return@setOnKeyListener false
            // Keys from on-screen or virtual sources and unknown key codes are ignored, so only
            // real controller keys are stored.
            if (event.device == null || event.device.isVirtual || keyCode == KeyEvent.KEYCODE_UNKNOWN) return@setOnKeyListener true
            captured = true
            GamepadMapping.assign(this, system, action, keyCode)
            dialog.dismiss()
            Toast.makeText(
                this,
                "${action.title}: ${GamepadMapping.keyName(keyCode)}",
                Toast.LENGTH_SHORT
            ).show()
            showManualGamepadBindings(system)
            true
        }
        dialog.setOnCancelListener {
            if (!captured) showManualGamepadBindings(system)
        }
        dialog.show()
    }

    /**
     * Undoes the pause from showExitMenu(); the trial timer only resumes if it is still allowed.
     * After trial expiry the game stays paused, as in onResume(), and the trial dialog returns.
     */
    internal fun resumeGameAfterSettings() {
        if (trialExpired) {
            showTrialCompleteDialog()
            return
        }
        emuRenderer.setPausedForUi(false)
        LibretroBridge.resume()
        resumeTrialTimer()
    }

    /**
     * Starts or restarts the countdown for the remaining trial time. It does nothing before the
     * game has loaded, after expiry, or with full access.
     */
    private fun resumeTrialTimer() {
        if (!emulatorReady || trialExpired || EntitlementManager.hasFullAccess(this)) return
        // When no trial time is left, play is blocked at once, even though no timer has fired.
        if (!TrialManager.canStartGame(this)) {
            trialExpired = true
            LibretroBridge.pause()
            showTrialCompleteDialog()
            return
        }
        TrialManager.startSession(this)
        // Any earlier post is removed first, so repeated resume calls never leave two expiry
        // runnables pending.
        trialHandler.removeCallbacks(trialExpiry)
        // Example: with 4 minutes left, expiry fires after 240000 ms of unpaused play, unless a
        // pause removes it first.
        trialHandler.postDelayed(trialExpiry, TrialManager.remainingMillis(this))
    }

    /**
     * Every pause path calls this, so a session is closed whenever the game stops: the menu,
     * onPause and onDestroy.
     */
    private fun pauseTrialTimer() {
        trialHandler.removeCallbacks(trialExpiry)
        TrialManager.stopSession(this)
    }

    /**
     * Not cancelable, so the user must pick buy, restore or return to the library; restore and
     * license failures bring the dialog back.
     */
    private fun showTrialCompleteDialog() {
        if (isFinishing) return
        AlertDialog.Builder(this)
            .setTitle("Пробная версия завершена")
            .setMessage("Демо доступно 10 минут. Полная версия откроет все игры навсегда.")
            .setPositiveButton("Купить за 99 ₽") { _, _ -> showPurchaseNotice() }
            .setNeutralButton("Восстановить покупку") { _, _ -> restorePurchase() }
            .setNegativeButton("В библиотеку") { _, _ -> finish() }
            .setCancelable(false)
            .show()
    }

    /**
     * Offers the three license paths; unlike the trial dialog it can be canceled, which leaves the
     * game paused with no dialog shown.
     */
    private fun showPurchaseNotice() {
        if (isFinishing) return
        AlertDialog.Builder(this)
            .setTitle("Оплата полной версии")
            .setMessage(
                "Оплата проходит через ЮKassa. После оплаты полная версия будет привязана к этому устройству."
            )
            .setNeutralButton("Восстановить покупку") { _, _ -> restorePurchase() }
            .setPositiveButton("Перейти к оплате") { _, _ -> startPurchase() }
            .setNegativeButton("Активировать ключ") { _, _ -> activateLicense() }
            .show()
    }

    private fun startPurchase() {
        YooKassaLicenseFlow.startMobileSdkIfSupported(this)
    }

    /**
     * On success the activity finishes; on failure the message is shown and the trial dialog
     * returns, since the game is still blocked.
     */
    private fun activateLicense() {
        YooKassaLicenseFlow.activate(this, object : YooKassaLicenseFlow.Callback {
            override fun success() {
                Toast.makeText(this@EmulatorActivity, "Полная версия активирована", Toast.LENGTH_SHORT).show()
                finish()
            }

            override fun failure(message: String) {
                Toast.makeText(this@EmulatorActivity, message, Toast.LENGTH_LONG).show()
                showTrialCompleteDialog()
            }
        })
    }

    /**
     * Works like activateLicense but with the restore call.
     */
    private fun restorePurchase() {
        YooKassaLicenseFlow.restore(this, object : YooKassaLicenseFlow.Callback {
            override fun success() {
                Toast.makeText(this@EmulatorActivity, "Полная версия восстановлена", Toast.LENGTH_SHORT).show()
                finish()
            }

            override fun failure(message: String) {
                Toast.makeText(this@EmulatorActivity, message, Toast.LENGTH_LONG).show()
                showTrialCompleteDialog()
            }
        })
    }

    /**
     * A successful result for the payment request finishes the activity; every other result leaves
     * the current dialog state unchanged.
     */
    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (YooKassaLicenseFlow.isMobileSdkRequest(requestCode) && resultCode == RESULT_OK) finish()
    }

    /**
     * The trial session is closed before the core shuts down; this also runs after an early finish
     * in onCreate, when no game was ever loaded.
     */
    override fun onDestroy() {
        pauseTrialTimer()
        LibretroBridge.shutdown()
        super.onDestroy()
    }

    /**
     * Intent extras keys shared with callers that launch the emulator, and the input bit layout
     * used by every mask field.
     */
    companion object {
        const val EXTRA_ROM_PATH = "extra_rom_path"
        const val EXTRA_SYSTEM = "extra_system"
        const val EXTRA_GAME_TITLE = "extra_game_title"
        const val EXTRA_SAVE_STATE_PATH = "extra_save_state_path"

        // GamePad mask type: D-pad идёт в нижних 4 битах, кнопки действий — в более старших.
        private const val DPAD_BITS = 0x000F
        /**
         * Each constant is a distinct single bit, so a held state is an OR and a release is an AND
         * with the bit's inverse. DPAD_BITS covers exactly these four.
         */
        private const val DPAD_UP = 0x0001
        private const val DPAD_DOWN = 0x0002
        private const val DPAD_LEFT = 0x0004
        private const val DPAD_RIGHT = 0x0008

        /**
         * Action bits sit above the D-pad bits; C_RIGHT_MASK needs bit 16, which still fits in an
         * Int mask.
         */
        private const val A_MASK = 0x0020
        private const val B_MASK = 0x0010
        private const val L_MASK = 0x0400
        private const val START_MASK = 0x0040
        private const val R_MASK = 0x0800
        private const val Z_MASK = 0x1000
        private const val C_UP_MASK = 0x2000
        private const val C_DOWN_MASK = 0x4000
        private const val C_LEFT_MASK = 0x8000
        private const val C_RIGHT_MASK = 0x10000

        /**
         * A stick or hat value must reach at least half its range before it counts as a D-pad
         * direction on non-N64 systems.
         */
        private const val AXIS_THRESHOLD = 0.5f
        /**
         * Bounds the player arrays and the slot search; a fifth device shares the last slot.
         */
        private const val MAX_GAMEPAD_PLAYERS = 4
        private const val N64_CONTROL_PREFS = "n64_control_preferences"
        private const val N64_INVERT_VERTICAL_KEY = "invert_vertical"
        private const val LOG_TAG = "N64Ui"

        /**
         * Used by the split-controller check: a node with a hat axis counts as having a hat.
         */
        private fun hasHat(device: InputDevice): Boolean =
            device.getMotionRange(MotionEvent.AXIS_HAT_X) != null ||
                device.getMotionRange(MotionEvent.AXIS_HAT_Y) != null

        /**
         * Reports true if the device has any one of the listed face or START keys.
         */
        private fun hasActionButtons(device: InputDevice): Boolean =
            device.hasKeys(
                KeyEvent.KEYCODE_BUTTON_A,
                KeyEvent.KEYCODE_BUTTON_B,
                KeyEvent.KEYCODE_BUTTON_X,
                KeyEvent.KEYCODE_BUTTON_Y,
                KeyEvent.KEYCODE_BUTTON_START
            ).any { it }
    }
}
