/*
 * Opens SettingsActivity and checks that its choices reach the Store, AlarmManager and the update
 * check.
 */
package rs.mivivo.obavestenja

import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import kotlin.math.abs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class SettingsActivityTest : AppTest() {
    @Test fun aNewIntervalIsStoredAndMovesTheNextAlarm() {
        store.subscriptions = listOf(zemun())
        launch(SettingsActivity::class.java)
        compose.onNodeWithText("30 min").performClick()
        assertEquals(30, store.intervalMin)
        val at = alarmFor(AlarmReceiver::class.java).single().triggerAtTime
        // The clock keeps running, so the new alarm only has to fall within one minute of now plus
        // 30 minutes.
        assertTrue(abs(at - System.currentTimeMillis() - 30 * 60_000) < 60_000)
    }

    @Test fun theManualUpdateCheckShowsTheNewerVersion() {
        launch(SettingsActivity::class.java)
        compose.onNodeWithText("Proveri ažuriranja").performClick()
        shown("Dostupna je verzija 1.1.")
        compose.onNodeWithText("Preuzmi 1.1").assertExists()
    }
}
