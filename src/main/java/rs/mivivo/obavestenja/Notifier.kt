/*
 * Posts a high-priority notification for an alert, and tapping it opens the notice's web page. The
 * hash of the alert key serves as both the notification id and the PendingIntent request code. So
 * an alert with the same key replaces its earlier notification and intent, while alerts with
 * different keys stay separate.
 */
package rs.mivivo.obavestenja

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat

object Notifier {
    private const val CHANNEL = "otkazivanja"

    fun createChannel(context: Context) {
        val ch = NotificationChannel(
            CHANNEL,
            "Otkazani vozovi",
            NotificationManager.IMPORTANCE_HIGH
        ).apply {
            description =
                "Obaveštenja o vozovima BG:VOZ koji neće saobraćati na izabranim stanicama"
        }
        context.getSystemService(NotificationManager::class.java)!!.createNotificationChannel(ch)
    }

    fun show(context: Context, alert: Alert) {
        // The channel must exist before posting; creating it again with the same id leaves the
        // user's importance choice unchanged.
        createChannel(context)
        val open = Intent(Intent.ACTION_VIEW, Uri.parse(NoticeParser.pageUrl(alert.noticeId)))
        // FLAG_UPDATE_CURRENT makes a reused request code carry this alert's page link instead of
        // an older one.
        val pi = PendingIntent.getActivity(
            context,
            alert.key.hashCode(),
            open,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        val notif = NotificationCompat.Builder(context, CHANNEL)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(alert.title)
            .setContentText(alert.text)
            .setStyle(NotificationCompat.BigTextStyle().bigText(alert.text))
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setCategory(NotificationCompat.CATEGORY_TRANSPORT)
            .setContentIntent(pi)
            .setAutoCancel(true)
            .build()
        try {
            NotificationManagerCompat.from(context).notify(alert.key.hashCode(), notif)
        } catch (_: SecurityException) {
            // nema dozvole za obaveštenja; tiho se preskače
        }
    }
}
