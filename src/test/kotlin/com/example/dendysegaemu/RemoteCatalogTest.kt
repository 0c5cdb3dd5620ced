package com.example.dendysegaemu

import android.view.View
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import java.io.File
import java.net.InetAddress
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The Downloads section against the catalog stand-in in stubs/catalog-server. */
@RunWith(RobolectricTestRunner::class)
class RemoteCatalogTest {
    private val app = RuntimeEnvironment.getApplication()
    private var server: Process? = null
    private val served = mutableListOf<String>()

    /** Starts the stand-in, on the address cdn.example stands for, with a certificate the tests trust, or with one they do not. */
    private fun startServer(trusted: Boolean) {
        val keystore = System.getProperty("stub.certs") + if (trusted) "/trusted.p12" else "/untrusted.p12"
        val stubs = System.getProperty("stub.dir")
        val process = ProcessBuilder(
            System.getProperty("java.home") + "/bin/java", "$stubs/catalog-server/CatalogServer.java",
            keystore, "changeit", "$stubs/catalog-server/files", InetAddress.getByName("cdn.example").hostAddress
        ).redirectErrorStream(true).start()
        server = process
        val output = process.inputStream.bufferedReader()
        assertEquals("ready", output.readLine())
        Thread { output.forEachLine { synchronized(served) { served += it } } }.start()
    }

    @Before
    fun forgetFallback() {
        // The fall-back to HTTP lasts for the process; each test starts without it.
        RemoteGameStore::class.java.getDeclaredField("useHttpFallback").apply { isAccessible = true }.setBoolean(null, false)
    }

    @After
    fun stopServer() {
        server?.destroy()
        server?.waitFor()
    }

    private fun openDownloads(): CatalogActivity {
        val catalog = Robolectric.buildActivity(CatalogActivity::class.java).setup().get()
        catalog.window.decorView.findByText<Button>("Загрузка игр").performClick()
        return catalog
    }

    private fun CatalogActivity.rows(): RecyclerView = findViewById(R.id.game_grid)

    /** The row now bound to [name]; a row still animating out of a change is passed over. */
    private fun CatalogActivity.row(name: String) = rows().let { grid ->
        (0 until grid.adapter!!.itemCount).mapNotNull { grid.findViewHolderForAdapterPosition(it)?.itemView }
            .first { it.findViewById<TextView>(R.id.download_title).text == name }
    }

    private fun CatalogActivity.status(name: String) = row(name).findViewById<TextView>(R.id.download_status).text.toString()

    /**
     * Clicks Install and lays the list out at once, before any of the download's posted updates
     * run, so the row shows the install in progress; then waits until it is installed.
     */
    private fun CatalogActivity.install(name: String) {
        waitUntil { rows().childCount > 0 }
        row(name).findViewById<Button>(R.id.download_install).performClick()
        rows().run {
            requestLayout()
            measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY))
            layout(left, top, right, bottom)
        }
        assertEquals("Загрузка: 0%", status(name))
        assertEquals(View.VISIBLE, row(name).findViewById<ProgressBar>(R.id.download_progress).visibility)
        assertEquals(View.GONE, row(name).findViewById<Button>(R.id.download_install).visibility)
        waitUntil { status(name) == "Установлена" }
    }

    private fun remoteGame(name: String): RemoteGame = RemoteGameStore.fetchCatalog().first { it.name == name }

    @Test
    fun installLaunchAndDeleteAGameOverHttps() {
        startServer(trusted = true)
        val catalog = openDownloads()
        waitUntil { catalog.rows().childCount == 2 }
        assertEquals("Не установлена", catalog.status("Cave Digger"))
        catalog.install("Sky Runner")
        assertEquals("Игра установлена", org.robolectric.shadows.ShadowToast.getTextOfLatestToast())

        val game = remoteGame("Sky Runner")
        assertTrue(game.fileUrl.startsWith("https://"))
        val rom = RemoteGameStore.localFile(app, game)
        assertEquals(32768L, rom.length())
        val cover = File(RemoteGameStore.localCover(app, game)!!)
        assertTrue(cover.isFile)
        assertTrue(synchronized(served) { served.all { it.startsWith("https ") } })

        catalog.row("Sky Runner").findViewById<Button>(R.id.download_launch).performClick()
        val started = shadowOf(catalog).nextStartedActivity
        assertEquals(EmulatorActivity::class.java.name, started.component!!.className)
        assertEquals(rom.absolutePath, started.getStringExtra("extra_rom_path"))

        // The installed game is in the library, with its cached cover and downloaded file.
        val entry = GameCatalog.games(app).first { it.title == "Sky Runner" }
        assertEquals(cover.absolutePath, entry.coverFilePath)
        assertEquals(rom.absolutePath, RomLocator.resolve(app, entry))
        catalog.window.decorView.findByText<Button>("Nintendo 64").performClick()
        idle()
        assertEquals("Nintendo 64 · 3 игр", catalog.findViewById<TextView>(R.id.game_count).text.toString())

        catalog.window.decorView.findByText<Button>("Загрузка игр").performClick()
        idle()
        catalog.row("Sky Runner").findViewById<Button>(R.id.download_delete).performClick()
        idle()
        assertFalse(rom.exists())
        assertFalse(cover.exists())
        assertEquals("Не установлена", catalog.status("Sky Runner"))
        assertTrue(GameCatalog.games(app).none { it.title == "Sky Runner" })
    }

    @Test
    fun afterAHandshakeFailureCatalogAndDownloadComeOverHttp() {
        startServer(trusted = false)
        val catalog = openDownloads()
        catalog.install("Cave Digger")
        val game = remoteGame("Cave Digger")
        assertTrue(game.fileUrl.startsWith("http://"))
        assertEquals(32768L, RemoteGameStore.localFile(app, game).length())
        val requests = synchronized(served) { served.toList() }
        assertTrue(requests.contains("http /n64/index.json"))
        assertTrue(requests.contains("http /n64/roms/cave_digger.v64"))
        assertTrue(requests.none { it.startsWith("https ") })
    }

    @Test
    fun withTheServerDownThePlaceholderShowsTheError() {
        val catalog = openDownloads()
        val placeholder = catalog.findViewById<TextView>(R.id.download_placeholder)
        waitUntil { placeholder.text.startsWith("Не удалось загрузить каталог.") }
        assertTrue(placeholder.text.contains("ConnectException"))
    }
}
