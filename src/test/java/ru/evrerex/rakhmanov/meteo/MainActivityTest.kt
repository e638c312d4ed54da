/*
 * Drives MainActivity under Robolectric against the servers that MeteoServers starts for each
 * test, and checks the screen, dialogs and share intents. Location comes from a network-provider
 * fix that is simulated only after setup. Loading runs off the main thread, so each check on
 * loaded data first calls waitLoaded. Some tests stop one or both servers to take the fallback and
 * error paths.
 */
package ru.evrerex.rakhmanov.meteo

import android.Manifest
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.net.ConnectivityManager
import android.view.View
import android.widget.TextView
import java.net.InetAddress
import java.net.ServerSocket
import java.util.Locale
import kotlin.concurrent.thread
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * Starts the primary and fallback before each test and stops whichever still run after it, so
     * a stop never carries into the next test.
     */
    @get:Rule
    val servers = MeteoServers()

    private val application = RuntimeEnvironment.getApplication()
    private val locationManager = application.getSystemService(Context.LOCATION_SERVICE) as LocationManager

    private fun start(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    private fun startWithFix(latitude: Double, longitude: Double): MainActivity {
        // Granted before start so that setup registers the location listener; simulateLocation
        // reaches only listeners already registered on the network provider, hence the fix comes
        // afterwards.
        shadowOf(application).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION)
        val activity = start()
        val fix = Location(LocationManager.NETWORK_PROVIDER)
        fix.latitude = latitude
        fix.longitude = longitude
        shadowOf(locationManager).simulateLocation(fix)
        return activity
    }

    private fun MainActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    private fun MainActivity.visible(id: Int) = findViewById<View>(id).visibility == View.VISIBLE

    private fun MainActivity.click(id: Int) = findViewById<View>(id).performClick()

    /**
     * Idles the main looper so that results posted from background work arrive, until the progress
     * overlay hides; fails after the waitUntil timeout.
     */
    private fun MainActivity.waitLoaded() = waitUntil { !visible(R.id.progress_overlay_layout) }

    private fun MainActivity.showsInfluence(description: Int, timestamp: Int) {
        assertEquals(getString(description), text(R.id.influence_description))
        assertEquals(getString(timestamp), text(R.id.timestamp_text))
    }

    private fun latestDialog() = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog

    /**
     * nextStartedActivity removes the intent it returns, so each call reads the next share; the
     * text sits in the intent that the chooser wraps as EXTRA_INTENT.
     */
    private fun MainActivity.sharedText(): String {
        val chooser = shadowOf(this).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        return chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT)!!
    }

    @Test
    fun todaysForecastOnStart() {
        // The fix lies nearest Moscow, whose day is strong: pressure drops 1015 to 1007 (8,
        // strong), and temperature (+4) and humidity (+10) rise weakly, so the summary is 2.
        val activity = startWithFix(55.75, 37.61)
        activity.waitLoaded()
        assertEquals("Moscow", activity.text(R.id.city_text))
        // The saved coordinates are the city's as the server returned them, not the fix.
        assertEquals(mapOf("latitude" to "55.76", "longitude" to "37.62"), loadLatLng(activity))
        activity.showsInfluence(R.string.influence_description_strong, R.string.today_timestamp_text)
        assertTrue(activity.visible(R.id.today_action_bar))
        assertEquals(activity.getColor(R.color.colorPrimaryStrong), activity.window.statusBarColor)
        assertTrue(activity.text(R.id.advice_content).isNotEmpty())
    }

    @Test
    fun locationUpdatesStopWithTheActivity() {
        shadowOf(application).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION)
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        fun listeners() = shadowOf(locationManager).getLocationUpdateListeners(LocationManager.NETWORK_PROVIDER)
        // Setup registers one listener and destroy must remove it, so the activity has to stop its
        // updates on teardown.
        assertEquals(1, listeners().size)
        controller.pause().stop().destroy()
        assertTrue(listeners().isEmpty())
    }

    @Test
    fun deniedPermissionGivesMoscow() {
        val activity = start()
        // Without the permission, setup asks for it; the test then answers with a denial itself,
        // and Moscow is loaded with no fix.
        assertEquals(REQUEST_LOCATION_PERMISSION_CODE, shadowOf(activity).lastRequestedPermission.requestCode)
        activity.onRequestPermissionsResult(
            REQUEST_LOCATION_PERMISSION_CODE,
            arrayOf(Manifest.permission.ACCESS_COARSE_LOCATION),
            intArrayOf(PackageManager.PERMISSION_DENIED)
        )
        activity.waitLoaded()
        assertEquals("Moscow", activity.text(R.id.city_text))
        activity.showsInfluence(R.string.influence_description_strong, R.string.today_timestamp_text)
    }

    @Test
    fun tomorrowAndBackToToday() {
        // Saint Petersburg changes by at most 1 from yesterday to today, so there is no influence;
        // tomorrow pressure drops 1013 to 1000 (13, strong).
        val activity = startWithFix(59.9, 30.3)
        activity.waitLoaded()
        activity.showsInfluence(R.string.influence_description_none, R.string.today_timestamp_text)

        activity.click(R.id.prediction_button)
        activity.waitLoaded()
        activity.showsInfluence(R.string.influence_description_strong, R.string.tomorrow_timestamp_text)
        assertTrue(activity.visible(R.id.tomorrow_action_bar))
        assertFalse(activity.visible(R.id.today_action_bar))

        activity.click(R.id.back_icon)
        activity.waitLoaded()
        activity.showsInfluence(R.string.influence_description_none, R.string.today_timestamp_text)
        assertTrue(activity.visible(R.id.today_action_bar))

        activity.click(R.id.prediction_button)
        activity.waitLoaded()
        // Back on the tomorrow view returns to today without finishing; only the next Back, on
        // today, finishes the activity.
        activity.onBackPressed()
        activity.waitLoaded()
        activity.showsInfluence(R.string.influence_description_none, R.string.today_timestamp_text)
        assertFalse(activity.isFinishing)
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun nextAdvice() {
        val activity = startWithFix(55.75, 37.61)
        activity.waitLoaded()
        for (id in listOf(R.id.advice_action, R.id.advice)) {
            val before = activity.text(R.id.advice_content)
            activity.click(id)
            assertNotEquals(before, activity.text(R.id.advice_content))
        }
    }

    @Test
    fun noAdvicesHidesTheAdviceSection() {
        val locale = Locale.getDefault()
        // The server has no German advices, so the section must be gone; the default locale is
        // restored so that later tests in the same JVM keep theirs.
        Locale.setDefault(Locale.GERMAN)
        try {
            val activity = startWithFix(55.75, 37.61)
            activity.waitLoaded()
            assertEquals(View.GONE, activity.findViewById<View>(R.id.advice_section_title).visibility)
            assertEquals(View.GONE, activity.findViewById<View>(R.id.advice_content).visibility)
        } finally {
            Locale.setDefault(locale)
        }
    }

    @Test
    fun influenceDetailsNameTheFactors() {
        val activity = startWithFix(55.75, 37.61)
        activity.waitLoaded()
        // The dialog names Moscow's weak temperature and humidity rises and its strong pressure
        // drop of 8, in that order.
        activity.click(R.id.influence_card_frame)
        assertEquals(
            "The weather may bring on a strong headache because of a rise in temperature, " +
                "a rise in humidity and a strong drop in pressure",
            shadowOf(latestDialog()).message.toString()
        )
    }

    @Test
    fun shareTodayAndTomorrow() {
        val activity = startWithFix(55.75, 37.61)
        activity.waitLoaded()
        activity.click(R.id.today_share_icon)
        val link = activity.getString(R.string.share_text_link)
        assertEquals(activity.getString(R.string.today_share_text_strong) + "\n\n" + link, activity.sharedText())

        activity.click(R.id.prediction_button)
        activity.waitLoaded()
        activity.click(R.id.tomorrow_share_icon)
        // In Moscow tomorrow, pressure drops 4 and temperature rises 4, both weak, while humidity
        // rises only 3, below the weak step of 5, so the summary is 1 and the weak tomorrow text
        // is shared.
        assertEquals(activity.getString(R.string.tomorrow_share_text_weak) + "\n\n" + link, activity.sharedText())
    }

    @Test
    fun failingPrimaryIsRetriedOnTheFallback() {
        servers.stop("primary")
        // Takes connections on the primary's address and drops them, so each call there fails.
        val broken = ServerSocket(443, 50, InetAddress.getByName("127.0.0.1"))
        // accept throws once finally closes the socket; runCatching swallows that, so the thread
        // ends with the test.
        thread { runCatching { while (true) broken.accept().close() } }
        try {
            val activity = startWithFix(59.9, 30.3)
            activity.waitLoaded()
            // The app must recover through the fallback, and it logs the primary's failure under
            // the Crashlytics tag.
            assertEquals("Saint Petersburg", activity.text(R.id.city_text))
            activity.showsInfluence(R.string.influence_description_none, R.string.today_timestamp_text)
            assertTrue(ShadowLog.getLogsForTag("Crashlytics").isNotEmpty())
        } finally {
            broken.close()
        }
    }

    @Test
    fun unreachableServersGiveMoscowAndTheErrorDialog() {
        servers.stop("primary")
        servers.stop("fallback")
        val activity = startWithFix(59.9, 30.3)
        // The city and the dialog both come from background work, so the test polls for both; with
        // no server answering, the city falls back to Moscow.
        waitUntil { activity.text(R.id.city_text) == "Moscow" && ShadowAlertDialog.getLatestAlertDialog() != null }
        val dialog = latestDialog()
        assertEquals(activity.getString(R.string.dialog_unexpected_error_message), shadowOf(dialog).message)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitUntil { activity.isFinishing }
    }

    @Test
    fun noInternetShowsTheErrorDialog() {
        val connectivityManager = application.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // The dialog is checked right after start with no waiting, so it must already be up once
        // setup ends.
        shadowOf(connectivityManager).setDefaultNetworkActive(false)
        start()
        assertEquals(
            application.getString(R.string.dialog_unexpected_error_message),
            shadowOf(latestDialog()).message
        )
    }
}
