/*
 * Target of the 05:00 alarm that MorningRefresh.schedule arms: arms the next one and starts the
 * morning timetable download.
 */
package rs.mivivo.obavestenja

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class TimetableReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        MorningRefresh.schedule(context, alarm = true)
    }
}
