/*
 * Full-width tonal button for a lazy list that opens NoticesActivity and shows the caller's count
 * in its label.
 */
package rs.mivivo.obavestenja

import android.content.Intent
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * todayCount is fixed when the instance is built, so the label changes only if a new instance is
 * created.
 */
class TodayNoticesButton(
    private val activity: MainActivity,
    private val todayCount: Int
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        FilledTonalButton(
            onClick = { activity.startActivity(Intent(activity, NoticesActivity::class.java)) },
            modifier = Modifier.fillMaxWidth()
        ) {
            // A null contentDescription makes accessibility services treat the icon as decorative,
            // so only the text label is announced.
            Icon(Icons.Default.Notifications, contentDescription = null)
            Spacer(Modifier.width(8.dp))
            // The count is appended in parentheses after the title, so a todayCount of 3 gives a
            // label ending in "(3)".
            Text("Obave\u0161tenja BG:VOZ ($todayCount)")
        }
    }
}
