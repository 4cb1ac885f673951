/*
 * Tests AppUpdates without a network. due decides whether a check should run, parse turns a
 * release manifest into a ReleaseInfo or fails, and lookup reads its text from the lambda it is
 * given.
 */
package rs.mivivo.obavestenja

import java.time.LocalDate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class AppUpdatesTest {
    /**
     * Each default is valid, so every bad case changes one field. The URL follows the name, so
     * only the explicit 1.2 URL disagrees with the name 1.1.
     */
    private fun manifest(code: Any = 2, name: String = "1.1", url: String = "https://updates.example/app-$name.apk",
        changes: String = "[\"Ispravke.\"]") =
        """{"versionCode":$code,"versionName":"$name","downloadUrl":"$url","changes":$changes}"""

    /**
     * A null last date means a check is due, a run today means it is not, and the third argument
     * forces a check anyway.
     */
    @Test fun aCheckIsDueWhenAskedForOrNotYetRunToday() {
        val today = LocalDate.of(2026, 3, 5)
        assertEquals(listOf(true, false, true),
            listOf(AppUpdates.due(null, today, false), AppUpdates.due("2026-03-05", today, false), AppUpdates.due("2026-03-05", today, true)))
    }

    @Test fun parseRefusesABadCodeNameUrlOrList() {
        assertEquals(ReleaseInfo(2, "1.1", "https://updates.example/app-1.1.apk", listOf("Ispravke.")), AppUpdates.parse(manifest()))
        listOf(manifest(code = 0), manifest(code = "\"2\""), manifest(name = "1.x"), manifest(name = "1"),
            manifest(url = "https://updates.example/app-1.2.apk"), manifest(changes = "[]"), manifest(changes = "[\" \"]"))
            .forEach { bad -> assertTrue(bad, runCatching { AppUpdates.parse(bad) }.isFailure) }
    }

    /**
     * Version code 2 is offered to an installed 1 but not to an installed 2, and a body that is
     * not JSON gives a failure rather than null.
     */
    @Test fun lookupOffersOnlyAStrictlyNewerRelease() {
        assertEquals("1.1", AppUpdates.lookup(1) { manifest() }.getOrThrow()?.name)
        assertNull(AppUpdates.lookup(2) { manifest() }.getOrThrow())
        assertTrue(AppUpdates.lookup(1) { "<html>" }.isFailure)
    }
}
