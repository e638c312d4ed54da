/*
 * Background handler that fetches an influence model for the stored coordinates and raises a
 * notification from it. For each intent it checks the notification setting, then reads the mode,
 * then loads latitude and longitude from preferences. The request runs only when both coordinates
 * exist, and its result goes straight to sendNotification. Disabled settings, missing coordinates
 * or a failed request end the run with only a log entry.
 */
package ru.evrerex.rakhmanov.meteo

import android.app.IntentService
import android.content.Intent
import android.util.Log
import java.util.Locale

class NotificationService: IntentService("NotificationService") {
    private val LOG_TAG = "Meteo [NotificationS]"

    override fun onHandleIntent(intent: Intent?) {
        Log.i(LOG_TAG, "onHandleIntent: Notification service activated")
        // The setting is checked before anything else, so with notifications off no coordinates
        // are loaded and no request is made.
        if (!loadNotificationSettings(this)){
            Log.e(LOG_TAG, "onHandleIntent: Notifications disabled in settings!")
            return
        }
        // If the intent has no mode extra, the request and notification both use MODE_TODAY.
        val mode = intent!!.getIntExtra(NOTIFICATION_RECEIVER_MODE_EXTRA_KEY, MODE_TODAY)
        Log.i(LOG_TAG, "onHandleIntent: Current mode: $mode")
        Log.i(LOG_TAG, "onHandleIntent: Defining language...")
        val language = Locale.getDefault().language
        Log.i(LOG_TAG, "onHandleIntent: Done: $language")
        Log.i(LOG_TAG, "onHandleIntent: Loading latitude and longitude...")
        val latlng = loadLatLng(this)
        // A key absent from the loaded map yields null here, and the check below stops the request
        // in that case.
        val latitude = latlng[PREFERENCE_LATITUDE_KEY]
        val longitude = latlng[PREFERENCE_LONGITUDE_KEY]
        if ((latitude != null) && (longitude != null)) {
            Log.i(LOG_TAG, "onHandleIntent: Requesting influence model...")
            // onHandleIntent runs on a worker thread, so this blocking request can run inline.
            // A failed request skips this notification.
            try {
                val influenceModel = requestInfluenceModel(latitude, longitude, mode)
                Log.i(LOG_TAG, "onHandleIntent: Done! Raising notification")
                sendNotification(influenceModel, mode, this)
            } catch (requestException: RequestException) {
                Log.e(LOG_TAG, "onHandleIntent: Request failed: $requestException")
            }
        } else {
            Log.e(LOG_TAG, "onReceive: Null latitude or longitude")
        }
    }
}
