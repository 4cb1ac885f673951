package rs.mivivo.obavestenja

import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test

class TimetableCardTest : AppTest() {
    @Test fun listsTheDeparturesAndMarksTheCancelledTrain() {
        store.ttStation = Station.ZEMUN
        store.ttDirection = Direction.KA_BATAJNICI
        runBlocking { Checker.run(context) }
        launch(MainActivity::class.java)
        shown("22:37")
        compose.onNodeWithText("8024").assertExists()
        compose.onNodeWithText("otkazan").assertExists()
        compose.onNodeWithText("8022").assertExists()
    }

    @Test fun aNewDirectionIsSavedAndListed() {
        store.ttStation = Station.ZEMUN
        launch(MainActivity::class.java)
        shown("8001")
        scrollTo("ka Ovči")
        compose.onNodeWithText("ka Ovči").performClick()
        compose.onNodeWithText("ka Batajnici").performClick()
        assertEquals(Direction.KA_BATAJNICI, store.ttDirection)
        shown("8002")
        compose.onNodeWithText("8001").assertDoesNotExist()
    }

    @Test fun aPendingAccessPauseShowsItsMessage() {
        store.prefs.edit().putLong("svPauseUntil", System.currentTimeMillis() + 5 * 60_000).commit()
        launch(MainActivity::class.java)
        shown("Srbija Voz ograničava pristup. Pokušajte za 5 min.")
    }

    @Test fun theEndStationShowsANoteAndCollapses() {
        store.ttStation = Station.OVCA
        launch(MainActivity::class.java)
        shown("Ovča je krajnja stanica u smeru ka Ovči")
        compose.onNodeWithText("Red vožnje danas").performClick()
        assertFalse(store.ttExpanded)
        compose.onNodeWithText("Ovča je krajnja stanica", substring = true).assertDoesNotExist()
    }
}
