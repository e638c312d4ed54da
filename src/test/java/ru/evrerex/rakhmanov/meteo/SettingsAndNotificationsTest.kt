/*
 * Checks the settings screen that MainActivity opens, and the daily notifications it schedules.
 * fire finds the saved intent of the alarm for one mode and runs NotificationService with it
 * directly, then waits until the service stops itself. The result is read from the shadow
 * NotificationManager and depends on the influence for the coordinates saved with saveLatLng.
 */
package ru.evrerex.rakhmanov.meteo

import android.app.AlarmManager
import android.app.AlertDialog
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.view.View
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.PreferenceManager
import java.util.Calendar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboMenuItem
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class SettingsAndNotificationsTest {
    @get:Rule
    val servers = MeteoServers()

    private val application = RuntimeEnvironment.getApplication()
    private val alarmManager = application.getSystemService(Context.ALARM_SERVICE) as AlarmManager
    private val notificationManager =
        application.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

    @Test
    fun settings() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.findViewById<View>(R.id.menu_icon).performClick()
        val intent = shadowOf(main).nextStartedActivity
        assertEquals(SettingsActivity::class.java.name, intent.component!!.className)

        val settings = Robolectric.buildActivity(SettingsActivity::class.java, intent).setup().get()
        val fragment = settings.supportFragmentManager.findFragmentById(R.id.settings) as PreferenceFragmentCompat
        assertEquals(3, fragment.preferenceScreen.preferenceCount)
        fun preference(key: Int) = fragment.findPreference<Preference>(settings.getString(key))!!

        // One click must leave notifications off in the saved settings.
        preference(R.string.settings_notifications_key).performClick()
        assertFalse(loadNotificationSettings(settings))

        preference(R.string.settings_help_key).performClick()
        val help = shadowOf(settings).nextStartedActivity
        assertEquals(Intent.ACTION_SENDTO, help.action)
        assertEquals("mailto", help.data!!.scheme)

        preference(R.string.settings_license_key).performClick()
        val credits = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        assertEquals(settings.getString(R.string.dialog_credits_title), shadowOf(credits).title)
        credits.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Confirming the credits dialog finishes the settings activity.
        waitUntil { settings.isFinishing }

        val other = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        // A second instance, built without an intent, handles the home button by finishing.
        assertTrue(other.onOptionsItemSelected(RoboMenuItem(android.R.id.home)))
        assertTrue(other.isFinishing)
    }

    /**
     * Maps each alarm's mode extra (0 when missing) to the hour of its trigger time in the default
     * time zone; two alarms with one mode would keep only the last.
     */
    private fun scheduledModes() = shadowOf(alarmManager).scheduledAlarms.associate {
        val hour = Calendar.getInstance().apply { timeInMillis = it.triggerAtTime }.get(Calendar.HOUR_OF_DAY)
        shadowOf(it.operation).savedIntent.getIntExtra(NOTIFICATION_RECEIVER_MODE_EXTRA_KEY, 0) to hour
    }

    /** Starts NotificationService as an alarm would, and waits until it has handled the intent. */
    private fun fire(mode: Int) {
        // first throws if no alarm carries the mode, which fails the test.
        val intent = shadowOf(alarmManager).scheduledAlarms.map { shadowOf(it.operation).savedIntent }
            .first { it.getIntExtra(NOTIFICATION_RECEIVER_MODE_EXTRA_KEY, 0) == mode }
        // Passes flags 0 and start id 1; the service may finish later, so the poll waits until it
        // has stopped itself.
        val service = Robolectric.buildService(NotificationService::class.java, intent).create().startCommand(0, 1).get()
        waitUntil { shadowOf(service).isStoppedBySelf }
    }

    /**
     * single fails on zero notifications or on more than one, so a second fire must replace the
     * first notification rather than add to it.
     */
    private fun notificationText() =
        shadowOf(notificationManager).allNotifications.single().extras.getString("android.text")

    @Test
    fun dailyNotifications() {
        Robolectric.buildActivity(MainActivity::class.java).setup()
        // The first start schedules the today alarm for 9 and the tomorrow alarm for 21, each
        // repeating daily.
        assertEquals(mapOf(MODE_TODAY to 9, MODE_TOMORROW to 21), scheduledModes())
        assertTrue(shadowOf(alarmManager).scheduledAlarms.all { it.interval == AlarmManager.INTERVAL_DAY })

        // Moscow gives a weak tomorrow (summary 1) and a strong today (summary 2).
        saveLatLng("55.76", "37.62", application)
        fire(MODE_TOMORROW)
        assertEquals(
            application.getString(R.string.notification_content_tomorrow_timestamp) + " " +
                application.getString(R.string.notification_content_weak),
            notificationText()
        )
        fire(MODE_TODAY)
        assertEquals(
            application.getString(R.string.notification_content_today_timestamp) + " " +
                application.getString(R.string.notification_content_strong),
            notificationText()
        )

        // Once the alarms are cancelled, starting MainActivity again must not bring them back.
        shadowOf(alarmManager).scheduledAlarms.forEach { alarmManager.cancel(it.operation) }
        Robolectric.buildActivity(MainActivity::class.java).setup()
        assertTrue(shadowOf(alarmManager).scheduledAlarms.isEmpty())
    }

    @Test
    fun noNotificationWithoutInfluenceCoordinatesServerOrConsent() {
        // The fires run with no saved coordinates, then with Saint Petersburg, which has no
        // influence today, then with Moscow and both servers stopped, then also with notifications
        // off; none may post.
        Robolectric.buildActivity(MainActivity::class.java).setup()
        fire(MODE_TODAY)
        saveLatLng("59.94", "30.31", application)
        fire(MODE_TODAY)
        saveLatLng("55.76", "37.62", application)
        servers.stop("primary")
        servers.stop("fallback")
        fire(MODE_TODAY)
        // commit writes synchronously, so the service run next reads the new value.
        PreferenceManager.getDefaultSharedPreferences(application).edit()
            .putBoolean(application.getString(R.string.settings_notifications_key), false).commit()
        fire(MODE_TODAY)
        assertTrue(shadowOf(notificationManager).allNotifications.isEmpty())
    }
}
