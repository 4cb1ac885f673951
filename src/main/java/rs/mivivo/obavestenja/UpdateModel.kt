/*
 * Compose-observable state for the update check: check gates on busy and AppUpdates.due, stores
 * today's date, looks up a release on the IO dispatcher and publishes it as offer; dismiss hides
 * it.
 */
package rs.mivivo.obavestenja

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import java.time.LocalDate
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Holds the state of the in-app update check. */
class UpdateModel : ViewModel() {
    var offer: ReleaseInfo? by mutableStateOf(null)
        private set
    var busy by mutableStateOf(false)
        private set
    /** Outcome of a user-requested check; cleared when the next check starts. */
    var message: String? by mutableStateOf(null)
        private set

    /**
     * Runs the check when [AppUpdates.due] allows it; the check date is stored before fetching.
     * Manual checks report their outcome in [message].
     */
    fun check(context: Context, manual: Boolean) {
        val prefs = context.getSharedPreferences("app_updates", Context.MODE_PRIVATE)
        val today = LocalDate.now(MorningRefresh.zone)
        // busy rejects a second call while a lookup runs; due decides from the stored date, today
        // and manual.
        if (busy || !AppUpdates.due(prefs.getString(PREF_LAST_CHECK, null), today, manual)) return
        // Storing the date before the lookup means a failed or cancelled lookup still counts as
        // today's check.
        prefs.edit().putString(PREF_LAST_CHECK, today.toString()).apply()
        busy = true
        message = null
        viewModelScope.launch {
            try {
                val result = withContext(Dispatchers.IO) { AppUpdates.lookup(1, AppUpdates::fetch) }
                // getOrNull leaves offer null on failure as well as on a successful empty result.
                offer = result.getOrNull()
                // Only manual checks set message; failure is tested first because it also leaves
                // offer null.
                if (manual) message = when {
                    result.isFailure -> "Provera nije uspela. Proverite vezu ili pokušajte kasnije."
                    offer == null -> "Koristite najnoviju verziju."
                    else -> "Dostupna je verzija ${offer?.name}."
                }
            } finally {
                // Runs even when the lookup throws or the scope is cancelled, so later checks are
                // not blocked.
                busy = false
            }
        }
    }

    /**
     * Hides the offer until a later check sets it again.
     */
    fun dismiss() { offer = null }

    private companion object {
        const val PREF_LAST_CHECK = "checked_1"
    }
}
