package rs.mivivo.obavestenja

import androidx.test.core.app.ApplicationProvider
import java.time.LocalDate
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StoreTest {
    private val store = Store(ApplicationProvider.getApplicationContext())

    @Test fun aBrokenSubscriptionIsDroppedWhileTheOthersRead() {
        val good = Subscription("a", Station.SEBES, Direction.KA_OVCI, 400, 500, setOf(1, 3), false, true)
        store.subscriptions = listOf(good)
        val broken = """{"id":"b","station":"RESNIK","direction":"KA_OVCI","start":0,"end":10,"days":[],"everyDay":true,"enabled":true}"""
        store.prefs.edit().putString("subs", JSONArray(store.prefs.getString("subs", null)).put(JSONObject(broken)).toString()).commit()
        assertEquals(listOf(good), store.subscriptions)
    }

    @Test fun savingATimetablePrunesEarlierDays() {
        val today = LocalDate.now(MorningRefresh.zone)
        val old = Timetable.cacheKey(Station.ZEMUN, Direction.KA_OVCI, today.minusDays(1))
        val new = Timetable.cacheKey(Station.ZEMUN, Direction.KA_OVCI, today)
        store.saveTimetable(old, emptyList())
        store.saveTimetable(new, listOf(Departure(8001, 372, "Batajnica", "Ovča")))
        assertNull(store.cachedTimetable(old))
        assertEquals(listOf(Departure(8001, 372, "Batajnica", "Ovča")), store.cachedTimetable(new)?.second)
    }
}
