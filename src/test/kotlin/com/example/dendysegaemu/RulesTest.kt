package com.example.dendysegaemu

import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowSystemClock

@RunWith(RobolectricTestRunner::class)
class RulesTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun trialCountsOnlyStartedPlayAndNeverGoesBelowZero() {
        TrialManager.stopSession(app)
        assertEquals(TrialManager.TRIAL_MILLIS, TrialManager.remainingMillis(app))
        TrialManager.startSession(app)
        ShadowSystemClock.advanceBy(Duration.ofMinutes(1))
        TrialManager.startSession(app)
        ShadowSystemClock.advanceBy(Duration.ofMinutes(1))
        TrialManager.stopSession(app)
        TrialManager.stopSession(app)
        assertEquals(TrialManager.TRIAL_MILLIS - 120_000, TrialManager.remainingMillis(app))
        assertTrue(TrialManager.canStartGame(app))

        TrialManager.startSession(app)
        ShadowSystemClock.advanceBy(Duration.ofMinutes(20))
        TrialManager.stopSession(app)
        assertEquals(0L, TrialManager.remainingMillis(app))
        assertFalse(TrialManager.canStartGame(app))
    }

    @Test
    fun saveStatesAreKeptApartPerRomNewestFirst() {
        val system = EmuSystem.NINTENDO_64
        val older = SaveStateStore.createFile(app, system, "/games/a.z64")!!.apply { writeText("1") }
        val newer = SaveStateStore.createFile(app, system, "/games/a.z64")!!.apply { writeText("2") }
        val other = SaveStateStore.createFile(app, system, "/other/a.z64")!!.apply { writeText("3") }
        assertEquals(listOf(newer, older), SaveStateStore.list(app, system, "/games/a.z64").map { it.file })
        assertEquals(listOf(other), SaveStateStore.list(app, system, "/other/a.z64").map { it.file })
        assertTrue(SaveStateStore.delete(SaveStateStore.list(app, system, "/games/a.z64").first()))
        assertEquals(listOf(older), SaveStateStore.list(app, system, "/games/a.z64").map { it.file })
    }
}
