/*
 * Base of the tests that run the app under Robolectric against the stand-in servers (stubs/start):
 * WorkManager starts as the manifest says, and each test sets up the Store before it launches.
 */
package rs.mivivo.obavestenja

import android.app.Activity
import android.app.AlarmManager
import android.app.NotificationManager
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities.NET_CAPABILITY_INTERNET
import android.net.NetworkCapabilities.NET_CAPABILITY_NOT_RESTRICTED
import android.net.NetworkCapabilities.NET_CAPABILITY_NOT_VPN
import android.net.NetworkCapabilities.NET_CAPABILITY_TRUSTED
import android.net.NetworkCapabilities.NET_CAPABILITY_VALIDATED
import android.os.Looper
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performScrollToNode
import androidx.startup.AppInitializer
import androidx.startup.InitializationProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.work.impl.WorkManagerImpl
import java.time.LocalDate
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

/**
 * Gives each Robolectric app test its shared plumbing: a compose rule, the application context, a
 * Store on that context, and shadow access to the alarm and notification services. Before each
 * test it nulls the WorkManager and androidx.startup singletons by reflection and then re-creates
 * the startup provider, so initialisation runs again for the new application. Activities opened
 * through launch are closed after the test. Background work is awaited with waitFor, which polls
 * the looper, or waitUntil, which polls through compose. Both report the network as up on every
 * pass, so work that needs a network can start.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    /**
     * The empty rule launches no activity itself; it attaches to whichever activity launch opens.
     */
    @get:Rule val compose = createEmptyComposeRule()
    val context: Context = ApplicationProvider.getApplicationContext()
    val store = Store(context)
    /**
     * A getter, so every read shadows the AlarmManager of the current application rather than one
     * captured when the test object was built.
     */
    val alarms get() = shadowOf(context.getSystemService(AlarmManager::class.java))
    /**
     * ISO weekday of tomorrow in the default zone, where 1 is Monday and 7 is Sunday; on a
     * Thursday this is 5.
     */
    val tomorrow: Int = LocalDate.now().plusDays(1).dayOfWeek.value

    /**
     * The three fields are private library statics reached by name, so if a library renames one,
     * getDeclaredField throws and every test fails here.
     */
    @Before fun startWorkManager() {
        // WorkManager and androidx.startup keep their instances in statics, which outlive each
        // test's application.
        listOf(WorkManagerImpl::class.java to "sDelegatedInstance", WorkManagerImpl::class.java to "sDefaultInstance",
            AppInitializer::class.java to "sInstance").forEach { (cls, field) ->
            cls.getDeclaredField(field).apply { isAccessible = true }.set(null, null)
        }
        // The authority is the application id plus ".androidx-startup". Creating the provider runs
        // the initializers the manifest lists, and it must come after the reset, or the old
        // AppInitializer would be reused.
        Robolectric.setupContentProvider(InitializationProvider::class.java, "rs.mivivo.obavestenja.androidx-startup")
    }

    /**
     * Kept so that every scenario a test opens, including a second launch, is closed in
     * closeActivities.
     */
    private val scenarios = mutableListOf<ActivityScenario<*>>()

    fun <A : Activity> launch(activity: Class<A>): ActivityScenario<A> =
        ActivityScenario.launch(activity).also { scenarios += it }

    /**
     * Closing here keeps one test's activities from still being resumed when the next test starts.
     */
    @After fun closeActivities() = scenarios.forEach { it.close() }

    /** A subscription at Zemun toward Batajnica, where the sample cancels 8024 today and 8004 tomorrow. */
    fun zemun(days: Set<Int> = emptySet(), enabled: Boolean = true) =
        Subscription("z", Station.ZEMUN, Direction.KA_BATAJNICI, 0, 1439, days, days.isEmpty(), enabled)

    /**
     * "android.title" is the key of Notification.EXTRA_TITLE; a notification without a title maps
     * to null.
     */
    fun notificationTitles() = shadowOf(context.getSystemService(NotificationManager::class.java))
        .allNotifications.map { it.extras.getString("android.title") }

    /**
     * Matches on the component saved in each alarm's PendingIntent, so alarms of other receivers
     * and intents without a component are left out.
     */
    fun alarmFor(receiver: Class<*>) =
        alarms.scheduledAlarms.filter { shadowOf(it.operation).savedIntent.component?.className == receiver.name }

    /** Reports the device's network as connected to the callbacks registered so far (WorkManager's constraint). */
    fun networkUp() {
        val cm = context.getSystemService(ConnectivityManager::class.java)!!
        val caps = ShadowNetworkCapabilities.newInstance()
        listOf(NET_CAPABILITY_INTERNET, NET_CAPABILITY_VALIDATED, NET_CAPABILITY_NOT_RESTRICTED,
            NET_CAPABILITY_TRUSTED, NET_CAPABILITY_NOT_VPN).forEach { shadowOf(caps).addCapability(it) }
        shadowOf(cm).setNetworkCallbacksEnabled(true)
        // Re-applied on every poll, so callbacks registered since the previous call also hear that
        // the network is up.
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
    }

    /**
     * Waits for at most 600 tries with 50 ms between them, which is the 30 s in the error. Each
     * try idles the main looper before testing the condition, so main-thread results posted by
     * worker threads are seen.
     */
    fun waitFor(condition: () -> Boolean) {
        repeat(600) {
            networkUp()
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            Thread.sleep(50)
        }
        throw AssertionError("condition not met in 30 s")
    }

    /**
     * Same 30 s budget, but the compose rule does the idling and the timing itself.
     */
    fun waitUntil(condition: () -> Boolean) = compose.waitUntil(30_000) { networkUp(); condition() }

    /**
     * Passes on any number of matches, one or more, anywhere in the text because the match is by
     * substring.
     */
    fun shown(text: String) = waitUntil { compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

    /**
     * onNode needs exactly one scrollable node on screen. The scroll brings list items into
     * composition that do not exist before it.
     */
    fun scrollTo(text: String) = compose.onNode(hasScrollAction()).performScrollToNode(hasText(text, substring = true))
}
