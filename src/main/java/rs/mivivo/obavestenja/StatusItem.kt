/*
 * Lazy-list item showing the activity's StatusCard with its checking value and a callback that
 * calls checkNow(true).
 */
package rs.mivivo.obavestenja

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

class StatusItem(private val activity: MainActivity) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        activity.StatusCard(activity.checking, { activity.checkNow(true) })
    }
}
