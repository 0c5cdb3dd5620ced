package com.example.dendysegaemu

import android.app.ActivityManager
import android.app.AlertDialog
import android.content.Intent
import android.content.pm.ConfigurationInfo
import android.opengl.GLSurfaceView
import android.os.SystemClock
import android.view.InputDevice
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import java.io.File
import java.time.Duration
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowInputDevice
import org.robolectric.shadows.ShadowInputEvent
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class EmulatorTest {
    private val app = RuntimeEnvironment.getApplication()
    private val controllers = mutableListOf<ActivityController<EmulatorActivity>>()
    private lateinit var romPath: String

    /** Does the package installer's part: the core sits in nativeLibraryDir. */
    @Before
    fun installCoreAndRom() {
        val libs = File(app.filesDir.parentFile, "lib").apply { mkdirs() }
        File(libs, "libcore_mupen64plus_next_gles2.so").writeText("core")
        app.applicationInfo.nativeLibraryDir = libs.absolutePath
        val entry = GameCatalog.games(app).first { it.title == "Demo Racer" }
        romPath = RomLocator.resolve(app, entry)!!
    }

    @After
    fun closeGames() = controllers.forEach { close(it) }

    private fun close(controller: ActivityController<EmulatorActivity>) {
        if (!controller.get().isDestroyed) controller.pause().stop().destroy()
    }

    private fun start(rom: String = romPath, state: String? = null): EmulatorActivity {
        val intent = Intent(app, EmulatorActivity::class.java)
            .putExtra("extra_rom_path", rom)
            .putExtra("extra_system", "NINTENDO_64")
            .putExtra("extra_game_title", "Demo Racer")
        if (state != null) intent.putExtra("extra_save_state_path", state)
        val controller = Robolectric.buildActivity(EmulatorActivity::class.java, intent).setup()
        controllers += controller
        // The game loads on the GL thread: an event queued after it runs once it is done.
        val gl = controller.get().findViewById<FrameLayout>(R.id.gl_container).getChildAt(0) as GLSurfaceView
        val loaded = CountDownLatch(1)
        gl.queueEvent { loaded.countDown() }
        assertTrue(loaded.await(10, TimeUnit.SECONDS))
        idle()
        return controller.get()
    }

    /** What the core holds, read back from a state it writes. */
    private fun coreState(): List<String> {
        val file = File.createTempFile("core", ".state", app.cacheDir)
        assertTrue(LibretroBridge.saveState(file.absolutePath))
        return file.readLines()
    }

    private fun touch(view: View, action: Int, x: Float = view.width / 2f, y: Float = view.height / 2f) {
        view.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, y, 0))
    }

    private fun openMenu(activity: EmulatorActivity, item: String) {
        activity.findViewById<Button>(R.id.btn_exit).performClick()
        assertEquals("Меню", dialogTitle())
        clickItem(item)
    }

    @Test
    fun gameStartsFromRomAndFromSaveState() {
        val activity = start()
        assertFalse(activity.isFinishing)
        assertTrue("title=DEMO RACER" in coreState())
        repeat(3) { LibretroBridge.runFrame() }
        val state = File(app.filesDir, "three.state")
        assertTrue(LibretroBridge.saveState(state.absolutePath))
        close(controllers.last())

        val resumed = start(state = state.absolutePath)
        assertFalse(resumed.isFinishing)
        assertNull(ShadowToast.getTextOfLatestToast())
        assertTrue("frames=3" in coreState())
    }

    @Test
    fun startErrorsEndTheScreenWithTheirMessage() {
        val notRom = File(app.filesDir, "notes.z64").apply { writeText("not a cartridge image at all, just text") }
        assertTrue(start(rom = notRom.absolutePath).isFinishing)
        assertEquals("Ядро не смогло открыть файл ROM", ShadowToast.getTextOfLatestToast())

        val badState = File(app.filesDir, "bad.state").apply { writeText("N64STATE 1\ntitle=OTHER GAME\n") }
        assertFalse(start(state = badState.absolutePath).isFinishing)
        assertEquals("Не удалось загрузить выбранное сохранение", ShadowToast.getTextOfLatestToast())

        // GL ES 3 picks the GLES3 build of the core, which is not installed.
        shadowOf(app.getSystemService(ActivityManager::class.java))
            .setDeviceConfigurationInfo(ConfigurationInfo().apply { reqGlEsVersion = 0x30000 })
        assertTrue(start().isFinishing)
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Не найдено ядро libcore_mupen64plus_next_gles3.so"))
    }

    @Test
    fun touchButtonsAndStickReachTheCore() {
        val activity = start()
        touch(activity.findViewById(R.id.btn_a), MotionEvent.ACTION_DOWN)
        touch(activity.findViewById(R.id.btn_l), MotionEvent.ACTION_DOWN)
        val stick = activity.findViewById<View>(R.id.analog_touch_area)
        touch(stick, MotionEvent.ACTION_DOWN, x = stick.width * 0.875f, y = stick.height * 0.125f)
        // A (0x20) and L (0x400), the stick right and up.
        assertEquals("port0=1056 0.7500 -0.7500 0.0000 0.0000", coreState().first { it.startsWith("port0=") })
        // L is a tap: released after 90 ms.
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS)
        assertTrue(coreState().first { it.startsWith("port0=") }.startsWith("port0=32 "))
    }

    @Test
    fun gamepadKeyReachesItsPlayersPortAndHidesTheOverlay() {
        val pads = listOf(5, 6).associateWith { id ->
            ShadowInputDevice.makeInputDeviceNamed("pad $id").also {
                ReflectionHelpers.setField(it, "mId", id)
                ReflectionHelpers.setField(it, "mSources", InputDevice.SOURCE_GAMEPAD or InputDevice.SOURCE_JOYSTICK)
            }
        }
        GamepadMapping.applyPreset(app, EmuSystem.NINTENDO_64, GamepadMapping.Preset.SWAP_A_B)
        val activity = start()
        fun press(id: Int, keyCode: Int) {
            val event = KeyEvent(0, 0, KeyEvent.ACTION_DOWN, keyCode, 0, 0, id, 0)
            Shadow.extract<ShadowInputEvent>(event).setDevice(pads.getValue(id))
            assertTrue(activity.dispatchKeyEvent(event))
        }
        press(5, KeyEvent.KEYCODE_BUTTON_START)
        press(6, KeyEvent.KEYCODE_BUTTON_B)
        val ports = coreState()
        // The first pad is player 1 (START), the second player 2, whose B is A under the preset.
        assertTrue(ports.any { it.startsWith("port0=64 ") })
        assertTrue(ports.any { it.startsWith("port1=32 ") })
        assertEquals(View.GONE, activity.findViewById<View>(R.id.controls_container).visibility)

        // The left stick of the first pad is player 1's analog stick.
        val coords = MotionEvent.PointerCoords().apply {
            setAxisValue(MotionEvent.AXIS_X, 0.8f)
            setAxisValue(MotionEvent.AXIS_Y, -0.6f)
        }
        val motion = MotionEvent.obtain(
            0, 0, MotionEvent.ACTION_MOVE, 1, arrayOf(MotionEvent.PointerProperties()), arrayOf(coords),
            0, 0, 1f, 1f, 5, 0, InputDevice.SOURCE_JOYSTICK, 0
        )
        Shadow.extract<ShadowInputEvent>(motion).setDevice(pads.getValue(5))
        assertTrue(activity.onGenericMotionEvent(motion))
        assertTrue(coreState().any { it.startsWith("port0=64 0.8000 -0.6000 ") })

        openMenu(activity, "Настройка геймпада")
        assertEquals("Геймпад: Nintendo 64", dialogTitle())
    }

    @Test
    fun menuSavesListsLoadsAndDeletesStates() {
        val activity = start()
        openMenu(activity, "Сохранить игру")
        latestDialog().let { shadowOf(it).view.findByText<Button>("+ Создать сохранение").performClick() }
        idle()
        val saves = SaveStateStore.list(activity, EmuSystem.NINTENDO_64, romPath)
        assertEquals(1, saves.size)
        assertTrue(saves[0].file.readText().startsWith("N64STATE 1"))

        clickButton(latestDialog(), AlertDialog.BUTTON_NEGATIVE)
        clickItem("Загрузить игру")
        val load = shadowOf(latestDialog()).view.findByText<Button>(
            "Demo Racer\n" + java.text.SimpleDateFormat("dd.MM.yyyy HH:mm", java.util.Locale("ru", "RU"))
                .format(java.util.Date(saves[0].createdAt))
        )
        load.performClick()
        idle()
        assertEquals("Сохранение загружено", ShadowToast.getTextOfLatestToast())

        openMenu(activity, "Сохранить игру")
        shadowOf(latestDialog()).view.findByText<Button>("🗑").performClick()
        idle()
        assertEquals("Удалить сохранение?", dialogTitle())
        clickButton(latestDialog(), AlertDialog.BUTTON_POSITIVE)
        assertTrue(SaveStateStore.list(activity, EmuSystem.NINTENDO_64, romPath).isEmpty())

        // Back opens the menu too; its last item leaves for the library.
        latestDialog().cancel()
        idle()
        activity.onBackPressedDispatcher.onBackPressed()
        clickItem("Выйти в библиотеку")
        assertTrue(activity.isFinishing)
    }

    @Test
    fun graphicsSoundAndStickInversionReachTheCoreOnTheNextStart() {
        val activity = start()
        assertTrue("profile=0 preset=2" in coreState())
        openMenu(activity, "Графика N64")
        shadowOf(latestDialog()).clickOnItem(2)
        idle()
        openMenu(activity, "Звук")
        shadowOf(latestDialog()).clickOnItem(1)
        idle()
        openMenu(activity, "Инверсия стика")
        shadowOf(latestDialog()).clickOnItem(1)
        idle()
        close(controllers.last())

        val next = start()
        assertTrue("profile=1 preset=1" in coreState())
        val stick = next.findViewById<View>(R.id.analog_touch_area)
        touch(stick, MotionEvent.ACTION_DOWN, x = stick.width / 2f, y = stick.height * 0.125f)
        assertTrue(coreState().first { it.startsWith("port0=") }.startsWith("port0=0 0.0000 0.7500 "))
    }

    @Test
    fun trialRunsOutAfterTenMinutesOfPlay() {
        val activity = start()
        // Time in the menu is not play time.
        activity.findViewById<Button>(R.id.btn_exit).performClick()
        ShadowLooper.idleMainLooper(1, TimeUnit.MINUTES)
        assertEquals("Меню", dialogTitle())
        assertTrue(TrialManager.remainingMillis(app) > TrialManager.TRIAL_MILLIS - 1000)
        clickItem("Продолжить игру")
        LibretroBridge.runFrame()
        ShadowLooper.idleMainLooper(TrialManager.TRIAL_MILLIS, TimeUnit.MILLISECONDS)
        assertEquals("Пробная версия завершена", dialogTitle())
        LibretroBridge.runFrame()
        assertTrue("frames=1" in coreState())
        assertEquals(0L, TrialManager.remainingMillis(app))
    }

    private fun playUntilTrialEnds(): EmulatorActivity = start().also {
        ShadowLooper.idleMainLooper(TrialManager.TRIAL_MILLIS, TimeUnit.MILLISECONDS)
        assertEquals("Пробная версия завершена", dialogTitle())
    }

    @Test
    fun afterTheTrialEndsTheMenuCannotResumeTheGame() {
        val activity = playUntilTrialEnds()
        clickButton(latestDialog(), AlertDialog.BUTTON_POSITIVE)
        assertEquals("Оплата полной версии", dialogTitle())
        latestDialog().onBackPressed()
        idle()
        activity.onBackPressedDispatcher.onBackPressed()
        assertEquals("Меню", dialogTitle())
        clickItem("Продолжить игру")
        LibretroBridge.runFrame()
        assertTrue("frames=0" in coreState())
        assertEquals("Пробная версия завершена", dialogTitle())
    }

    @Test
    fun paidAnswerClosesTheGameAndGrantsNothing() {
        val activity = playUntilTrialEnds()
        clickButton(latestDialog(), AlertDialog.BUTTON_POSITIVE)
        YooKassaPaymentActivity.answerPaidOnce()
        clickButton(latestDialog(), AlertDialog.BUTTON_POSITIVE)
        answerPayment(activity)
        assertTrue(activity.isFinishing)
        assertFalse(EntitlementManager.hasFullAccess(activity))
    }
}
