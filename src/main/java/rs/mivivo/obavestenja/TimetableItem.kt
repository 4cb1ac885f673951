/*
 * Lazy-list item that renders TimetableCard from the activity's store, subs, notices and
 * refreshToken, read at composition.
 */
package rs.mivivo.obavestenja

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

class TimetableItem(private val activity: MainActivity) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        TimetableCard(activity.store, activity.subs, activity.notices, activity.refreshToken)
    }
}
