/*
 * Runs Checker.run and blocks until it returns, so notices and alerts exist before the list opens
 * or a notification is read. Both tests expect a notice to open as an ACTION_VIEW of
 * NoticeParser.pageUrl with the notice's id.
 */
package rs.mivivo.obavestenja

import android.app.NotificationManager
import android.content.Intent
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.performClick
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class NoticesActivityTest : AppTest() {
    @Test fun listsTodaysNoticesWithTheSubscribedLinesAndOpensAPage() {
        store.subscriptions = listOf(zemun())
        runBlocking { Checker.run(context) }
        val scenario = launch(NoticesActivity::class.java)
        shown("Zbog radova na stanici Vukov spomenik")
        compose.onAllNodesWithText("Otvori obaveštenje")[0].performClick()
        scenario.onActivity {
            val intent = shadowOf(it).nextStartedActivity
            assertEquals(listOf(Intent.ACTION_VIEW, NoticeParser.pageUrl("51004")), listOf(intent.action, intent.dataString))
        }
        // The 8024 entry is further down the list and must be scrolled into composition before it
        // can be found.
        scrollTo("voz br. 8024")
        shown("Zemun (ka Batajnici): 22:37 – voz 8024 otkazan")
        // No text containing "Voz br. 8802" may appear in the list.
        compose.onAllNodesWithText("Voz br. 8802", substring = true).assertCountEquals(0)
    }

    @Test fun aTappedNotificationOpensItsNoticePage() {
        store.subscriptions = listOf(zemun(days = setOf(tomorrow)))
        runBlocking { Checker.run(context) }
        val notification = shadowOf(context.getSystemService(NotificationManager::class.java)).allNotifications.single()
        // The PendingIntent the notification opens on a tap carries the intent recorded here.
        val intent = shadowOf(notification.contentIntent).savedIntent
        assertEquals(listOf(Intent.ACTION_VIEW, NoticeParser.pageUrl("51002")), listOf(intent.action, intent.dataString))
    }
}
