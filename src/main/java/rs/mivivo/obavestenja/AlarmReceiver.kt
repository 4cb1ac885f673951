/*
 * Target of the check alarm that Scheduler.schedule arms: runs a check while some enabled window
 * is active, then arms the next alarm.
 */
package rs.mivivo.obavestenja

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import java.time.LocalDateTime

class AlarmReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (Scheduler.isActive(Store(context).subscriptions, LocalDateTime.now())) Scheduler.checkNow(context)
        Scheduler.schedule(context)
    }
}
