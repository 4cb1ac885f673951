/*
 * Drives MainActivity through the inherited compose rule, finding controls by their Serbian
 * labels. It checks what the screen changes in the Store, among the posted notifications and in
 * AlarmManager. Each test writes the Store before launch, so the screen starts from that state.
 * The counts and version shown after a check or an update lookup depend on what those downloads
 * return.
 */
package rs.mivivo.obavestenja

import android.app.NotificationManager
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class MainActivityTest : AppTest() {
    /**
     * With an empty store, launching alone must create the "otkazivanja" channel and arm exactly
     * one morning alarm.
     */
    @Test fun mainScreenOpensWithItsPartsAndArmsTheMorningAlarm() {
        launch(MainActivity::class.java)
        listOf("BG:VOZ obaveštenja", "Dozvoli obaveštenja", "Poslednja provera: još nije", "Proveri sada",
            "Obaveštenja BG:VOZ (0)", "Red vožnje danas").forEach { compose.onNodeWithText(it).assertExists() }
        compose.onNodeWithText("Dodaj pretplatu", useUnmergedTree = true).assertExists()
        assertNotNull(context.getSystemService(NotificationManager::class.java)!!.getNotificationChannel("otkazivanja"))
        assertEquals(1, alarmFor(TimetableReceiver::class.java).size)
    }

    @Test fun checkNowPostsTheAlertAndShowsTheNewStatus() {
        // Limiting the days to tomorrow leaves today's cancellation out, so the check must post
        // exactly one alert.
        store.subscriptions = listOf(zemun(days = setOf(tomorrow)))
        launch(MainActivity::class.java)
        compose.onNodeWithText("Proveri sada").performClick()
        shown("Poslato novih notifikacija: 1.")
        assertEquals(listOf("Otkazan voz • Zemun, ka Batajnici"), notificationTitles())
        // The header count goes from 0 to 4 once the check has stored the downloaded notices.
        compose.onNodeWithText("Obaveštenja BG:VOZ (4)").assertExists()
    }

    @Test fun updateOfferOpensItsDownloadAndDismisses() {
        val scenario = launch(MainActivity::class.java)
        // The offer appears without a tap, because with no previous check the update check is due
        // at once.
        shown("Nova verzija 1.1")
        compose.onNodeWithText("Preuzmi").performClick()
        scenario.onActivity {
            // Preuzmi must start a view of the release's downloadUrl.
            assertEquals("https://updates.example/app-1.1.apk", shadowOf(it).nextStartedActivity.dataString)
        }
        compose.onNodeWithText("Kasnije").performClick()
        compose.onNodeWithText("Nova verzija 1.1").assertDoesNotExist()
    }

    @Test fun addRefusesABadTimeThenSavesAndArmsTheCheckAlarm() {
        store.ttStation = Station.SEBES
        launch(MainActivity::class.java)
        compose.onNodeWithText("Dodaj pretplatu", useUnmergedTree = true).performClick()
        compose.onNodeWithText("Batajnica").performClick()
        compose.onNodeWithText("Zemun").performClick()
        // The letter O in "6O" makes the time unreadable, so saving must stay disabled until it is
        // replaced.
        compose.onNodeWithText("07:00").performTextReplacement("7:6O")
        compose.onNodeWithText("Sačuvaj").assertIsNotEnabled()
        compose.onNodeWithText("7:6O").performTextReplacement("06:30")
        // Turning off every-day brings up the weekday chips; Pon is ISO day 1.
        compose.onNodeWithText("Svaki dan").performClick()
        compose.onNodeWithText("Pon").performScrollTo().performClick()
        compose.onNodeWithText("Sačuvaj").performClick()
        val sub = store.subscriptions.single()
        // 06:30 is 6×60+30 = 390 minutes; the end of 540 (09:00) was left as the form had it.
        assertEquals(listOf(Station.ZEMUN, 390, 540, setOf(1), false), listOf(sub.station, sub.startMin, sub.endMin, sub.days, sub.everyDay))
        scrollTo("Pon")
        // Saving an active subscription must arm exactly one check alarm.
        assertEquals(1, alarmFor(AlarmReceiver::class.java).size)
    }

    @Test fun editReplacesTheSubscriptionById() {
        store.subscriptions = listOf(zemun())
        launch(MainActivity::class.java)
        scrollTo("Izmeni")
        compose.onNodeWithText("Izmeni").performClick()
        // zemun() ends at 1439, shown as 23:59; 20:00 becomes 1200.
        compose.onNodeWithText("23:59").performTextReplacement("20:00")
        compose.onNodeWithText("Sačuvaj").performClick()
        // Comparing the whole list proves that the edit kept id "z" and replaced the entry rather
        // than adding one.
        assertEquals(listOf(zemun().copy(endMin = 1200)), store.subscriptions)
        scrollTo("00:00–20:00")
    }

    @Test fun switchTurnsTheSubscriptionOffAndDisarmsTheCheckAlarm() {
        store.subscriptions = listOf(zemun())
        launch(MainActivity::class.java)
        assertEquals(1, alarmFor(AlarmReceiver::class.java).size)
        scrollTo("Izmeni")
        // Leaving out the Svaki dan node leaves the card's switch as the only toggleable node,
        // which onNode requires.
        compose.onNode(isToggleable() and !hasText("Svaki dan")).performClick()
        assertEquals(listOf(zemun(enabled = false)), store.subscriptions)
        // With the only subscription off, the check alarm must be cancelled, not just left unused.
        assertTrue(alarmFor(AlarmReceiver::class.java).isEmpty())
    }

    @Test fun deleteAsksThenRemoves() {
        store.subscriptions = listOf(zemun(), zemun().copy(id = "b", station = Station.SEBES))
        launch(MainActivity::class.java)
        scrollTo("Obriši")
        // Index 0 is the first card in tree order, the Zemun one, so only "b" may remain.
        compose.onAllNodesWithText("Obriši")[0].performClick()
        compose.onNodeWithText("Obrisati pretplatu?").assertExists()
        compose.onNodeWithText("Da, obriši").performClick()
        assertEquals(listOf("b"), store.subscriptions.map { it.id })
        scrollTo("Sebeš")
        compose.onNodeWithText("Zemun").assertDoesNotExist()
    }
}
