/*
 * Runs the notice check as WorkManager work by delegating to Checker and reporting success once it
 * returns, since Checker records its own errors.
 */
package rs.mivivo.obavestenja

import android.content.Context

import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters

/** Thin WorkManager shell around [Checker]; the work itself lives there. */
class CheckWorker(context: Context, params: WorkerParameters) : CoroutineWorker(context, params) {
    override suspend fun doWork(): Result {
        Checker.run(applicationContext)
        return Result.success()
    }
}
