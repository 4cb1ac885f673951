/*
 * Top-bar action that shows a settings icon button and opens SettingsActivity from the held
 * MainActivity.
 */
package rs.mivivo.obavestenja

import android.content.Intent
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable

class TopBarActions(private val activity: MainActivity) {
    @Composable
    operator fun invoke(scope: RowScope) {
        // Each tap builds a fresh explicit Intent for SettingsActivity; a null contentDescription
        // makes accessibility services treat the icon as decorative.
        IconButton(
            onClick = { activity.startActivity(Intent(activity, SettingsActivity::class.java)) },
            content = { Icon(Icons.Default.Settings, contentDescription = null) }
        )
    }
}
