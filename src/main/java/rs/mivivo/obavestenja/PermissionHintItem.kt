/*
 * Lazy-list item that hands all of its rendering to the activity's PermissionHint composable.
 */
package rs.mivivo.obavestenja

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

class PermissionHintItem(private val activity: MainActivity) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        activity.PermissionHint()
    }
}
