/*
 * Lazy-list item that renders one subscription card and routes its toggle, edit and delete
 * callbacks to the activity and to shared dialog state.
 */
package rs.mivivo.obavestenja

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

class SubscriptionItem(
    private val items: List<Subscription>,
    private val activity: MainActivity,
    private val editingState: MutableState<Subscription?>,
    private val deletingState: MutableState<Subscription?>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val sub = items[index]
        // The toggle rebuilds activity.subs by matching id, copying only that entry with the new
        // enabled flag; edit and delete just store sub in their states.
        SubscriptionCard(
            sub,
            { checked ->
                val newList = activity.subs.map { x -> if (x.id == sub.id) x.copy(enabled = checked) else x }
                activity.updateSubs(newList)
            },
            { editingState.value = sub },
            { deletingState.value = sub }
        )
    }
}
