/*
 * Helpers for a weather-influence app. They choose a server, fetch JSON and turn it into models,
 * keep location and alarm flags in preferences, schedule daily notification alarms, post
 * notifications and build dialogs. Each request* function picks a base URL first. It uses the
 * fallback when forceUseFallback is true; otherwise isServerReachable decides between primary and
 * fallback. It then appends an endpoint path, calls HttpHandler().makeServerCall and parses the
 * returned string with org.json. A null response, or a RequestException from the call, is logged
 * and rethrown to the caller. The network helpers block on DNS and socket I/O, and Android rejects
 * network calls on the main thread, so callers must run them on a worker thread.
 */
package ru.evrerex.rakhmanov.meteo

import android.Manifest
import android.app.Activity
import android.app.AlarmManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Context.MODE_PRIVATE
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import android.util.Log
import androidx.core.app.ActivityCompat
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.preference.PreferenceManager
import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket
import java.util.ArrayList
import java.util.Calendar
import org.json.JSONObject

/**
 * Name of the private SharedPreferences file that saveLatLng, loadLatLng, saveAlarmSet and
 * loadAlarmSet all share.
 */
const val PREFERENCE_KEY = "meteo_app_preferences"
const val PREFERENCE_LATITUDE_KEY = "latitude"
const val PREFERENCE_LONGITUDE_KEY = "longitude"
const val PREFERENCE_ALARM_KEY = "alarm"
/**
 * Passed to requestPermissions and handed back to the activity's onRequestPermissionsResult, so
 * the activity can match the result to this request.
 */
const val REQUEST_LOCATION_PERMISSION_CODE = 3467
private const val LOG_TAG = "Meteo [Utils]"

const val LANGUAGE_ENGLISH = "en"
const val LANGUAGE_RUSSIAN = "ru"

/**
 * These modes choose the influence endpoint, the notification hour and text prefix, and the alarm
 * PendingIntent request code.
 */
const val MODE_TODAY = 1
const val MODE_TOMORROW = 2

/**
 * Endpoint paths are appended to a base URL, then the arguments. For example, latitude "55.75" and
 * longitude "37.62" in MODE_TODAY give SERVER_URL + "/api/current_influence/55.75/37.62".
 */
const val SERVER_URL = "https://meteo-primary.example"
const val FALLBACK_SERVER_URL = "https://meteo-fallback.example/drwez"
const val CURRENT_INFLUENCE = "/api/current_influence"
const val TOMORROW_INFLUENCE = "/api/tomorrow_influence"
const val API_ADVICES = "/api/advices"
const val API_CURRENT_CITY = "/api/define_city"

/**
 * Tests only TCP reachability: a DNS lookup of the primary host, then a connect to port 443 within
 * 2000 ms, with no HTTP exchange. Unknown host, refusal and timeout are all IOExceptions, so each
 * of them returns false. A call can block for the DNS time plus up to two seconds.
 */
fun isServerReachable(): Boolean {
    Log.i(LOG_TAG, "isServerReachable: Checking if primary server is online...")
    try {
        val sockaddr = InetSocketAddress(
            InetAddress.getByName("meteo-primary.example"),
            443
        )
        val sock = Socket()
        val timeoutMs = 2000
        sock.connect(sockaddr, timeoutMs)
        sock.close()
        Log.i(LOG_TAG, "isServerReachable: Done! Everything seems ok")
        return true
    } catch (e: IOException) {
        Log.e(LOG_TAG, "isServerReachable: Primary server is not online! Use fallback server!")
        return false
    }
}

@JvmOverloads
fun requestInfluenceModel(
    latitude: String,
    longitude: String,
    mode: Int,
    forceUseFallback: Boolean = false
): InfluenceModel {
    Log.i(LOG_TAG, "requestInfluenceModel: Defining url...")
    // Unless the fallback is forced, every call makes a fresh reachability probe before the real
    // request.
    val serverUrl: String =
        if (forceUseFallback) {
            Log.w(LOG_TAG, "requestInfluenceModel: Forced to use fallback server")
            FALLBACK_SERVER_URL
        } else {
            if (isServerReachable())
                SERVER_URL
            else FALLBACK_SERVER_URL
        }
    // Any mode other than the two constants gives null, which raises REQUEST_EXCEPTION_BAD_MODE
    // before any network traffic. Coordinates are concatenated exactly as given, without encoding.
    val requestUrl: String? = when (mode) {
        MODE_TODAY -> serverUrl + CURRENT_INFLUENCE + "/" + latitude + "/" + longitude
        MODE_TOMORROW -> serverUrl + TOMORROW_INFLUENCE + "/" + latitude + "/" + longitude
        else -> null
    }
    if (requestUrl == null) {
        Log.e(LOG_TAG, "requestInfluenceModel: Error, url couldn't be defined. Raising exception")
        throw RequestException(
            REQUEST_EXCEPTION_BAD_MODE,
            "Failed to define url for mode: $mode",
            MODEL_TYPE_INFLUENCE,
            serverUrl
        )
    }
    Log.i(LOG_TAG, "requestInfluenceModel: Done. Making request to server...")
    // Only RequestException is caught here, logged and rethrown. JSONException from parsing and
    // NumberFormatException from parseInt escape without this log line.
    try {
        // The same model type goes to makeServerCall and to the RequestException below, tying both
        // to this request.
        val stringResponse =
            HttpHandler().makeServerCall(requestUrl, MODEL_TYPE_INFLUENCE, serverUrl)
        Log.i(
            LOG_TAG,
            "requestInfluenceModel: Done. Converting response"
        )

        if (stringResponse == null) {
            Log.e(LOG_TAG, "requestInfluenceModel: Error, bad response. Raising exception")
            throw RequestException(
                REQUEST_EXCEPTION_BAD_RESPONSE,
                "Bad response: null",
                MODEL_TYPE_INFLUENCE,
                serverUrl
            )
        }

        // Android's getString turns a JSON number into text, so "summary": 2 becomes "2" and
        // parses. A value such as 2.0 becomes "2.0", and parseInt throws NumberFormatException.
        val jsonRootObject = JSONObject(stringResponse)
        return InfluenceModel(
            jsonRootObject.getString("timestamp"),
            jsonRootObject.getString("latitude"),
            jsonRootObject.getString("longitude"),
            Integer.parseInt(jsonRootObject.getString("summary")),
            Integer.parseInt(jsonRootObject.getString("pressure")),
            Integer.parseInt(jsonRootObject.getString("temperature")),
            Integer.parseInt(jsonRootObject.getString("humidity"))
        )
    } catch (e: RequestException) {
        Log.e(
            LOG_TAG, "requestInfluenceModel: Failed making request to server. Got exception " +
                    "(code: ${e.code}"
        )
        throw e   // Pass exception to caller
    }
}

/**
 * Returns one AdviceModel per element of the response's "advices" array, in array order. An empty
 * array gives an empty result.
 */
@JvmOverloads
fun requestAdvices(
    language: String,
    forceUseFallback: Boolean = false
): Array<AdviceModel>{
    Log.i(LOG_TAG, "requestAdvices: Defining url")
    val serverUrl: String =
        if (forceUseFallback) {
            Log.w(LOG_TAG, "requestAdviceModel: Forced to use fallback server")
            FALLBACK_SERVER_URL
        } else {
            if (isServerReachable())
                SERVER_URL
            else FALLBACK_SERVER_URL
        }

    val requestUrl: String = serverUrl + API_ADVICES + "/" + language
    Log.i(LOG_TAG, "requestAdvices: Making request to server...")
    try {
        val stringResponse =
            HttpHandler().makeServerCall(requestUrl, MODEL_TYPE_ADVICE, serverUrl)
        Log.i(
            LOG_TAG,
            "requestAdvices: Done. Converting response"
        )
        if (stringResponse == null) {
            Log.e(LOG_TAG, "requestAdvice: Error, bad response. Raising exception")
            throw RequestException(
                REQUEST_EXCEPTION_BAD_RESPONSE,
                "Bad response: null",
                MODEL_TYPE_ADVICE,
                serverUrl
            )
        }
        val jsonRootObject = JSONObject(stringResponse)
        val advicesJsonArray = jsonRootObject.getJSONArray("advices")
        val adviceList = ArrayList<AdviceModel>()
        // Every element needs both "title" and "content", or getString throws JSONException and
        // the whole call fails.
        for (index in 0 until advicesJsonArray.length()) {
            val title: String = advicesJsonArray.getJSONObject(index).getString("title")
            val content: String = advicesJsonArray.getJSONObject(index).getString("content")
            adviceList.add(AdviceModel(title, content))
        }
        return adviceList.toTypedArray()
    } catch (e: RequestException) {
        Log.e(
            LOG_TAG, "requestAdvices: Failed making request to server. Got exception " +
                    "(code: ${e.code}"
        )
        throw e
    }
}


/**
 * The path order is latitude/longitude/language, for example "/api/define_city/55.75/37.62/ru".
 * The CityModel carries the coordinates from the response, not the arguments.
 */
@JvmOverloads
fun requestCurrentCity(
    latitude: String,
    longitude: String,
    language: String,
    forceUseFallback: Boolean = false
): CityModel {
    Log.i(LOG_TAG, "requestCurrentCity: Defining url")
    val serverUrl: String =
        if (forceUseFallback) {
            Log.w(LOG_TAG, "requestCurrentCityModel: Forced to use fallback server")
            FALLBACK_SERVER_URL
        } else {
            if (isServerReachable())
                SERVER_URL
            else FALLBACK_SERVER_URL
        }

    val requestUrl: String = (serverUrl + API_CURRENT_CITY + "/" + latitude + "/" + longitude
            + "/" + language)
    Log.i(LOG_TAG, "requestCurrentCity: Making request to server...")
    try {
        val stringResponse =
            HttpHandler().makeServerCall(requestUrl, MODEL_TYPE_CURRENT_CITY, serverUrl)
        Log.i(
            LOG_TAG,
            "requestCurrentCity: Done. Converting response"
        )
        if (stringResponse == null) {
            Log.e(LOG_TAG, "requestCurrentCity: Error, bad response. Raising exception")
            throw RequestException(
                REQUEST_EXCEPTION_BAD_RESPONSE,
                "Bad response: null",
                MODEL_TYPE_CURRENT_CITY,
                serverUrl
            )
        }
        val jsonRootObject = JSONObject(stringResponse)
        return CityModel(
            jsonRootObject.getString("name"),
            jsonRootObject.getString("latitude"),
            jsonRootObject.getString("longitude")
        )
    } catch (e: RequestException) {
        Log.e(
            LOG_TAG, "requestCurrentCity: Failed making request to server. Got exception " +
                    "(code: ${e.code}"
        )
        throw e
    }
}

/**
 * Checks the transport type of the active network, not whether the internet is actually reachable.
 * It returns false when there is no active network. It returns true only for cellular or Wi-Fi, so
 * other transports such as Ethernet give false.
 */
fun isInternetConnected(context: Context): Boolean {
    val connectivityManager =
        context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    var result = false
    val activeNetwork = connectivityManager.activeNetwork
    if (activeNetwork != null) {
        val networkCapabilities =
            connectivityManager.getNetworkCapabilities(activeNetwork)
        result = when {
            networkCapabilities!!.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> true
            networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> true
            else -> false
        }
    }
    return result
}

/**
 * Asks only for coarse location. The answer arrives later in the activity's
 * onRequestPermissionsResult, tagged with REQUEST_LOCATION_PERMISSION_CODE.
 */
fun requestLocationPermission(activity: Activity) {
    ActivityCompat.requestPermissions(
        activity,
        arrayOf(Manifest.permission.ACCESS_COARSE_LOCATION),
        REQUEST_LOCATION_PERMISSION_CODE
    )
}

/**
 * commit() writes synchronously, so the values are on disk before this returns, unlike apply().
 */
fun saveLatLng(latitude: String, longitude: String, context: Context) {
    val currentSharedPreferences = context.getSharedPreferences(PREFERENCE_KEY, MODE_PRIVATE)
    currentSharedPreferences.edit().run {
        putString(PREFERENCE_LATITUDE_KEY, latitude)
        putString(PREFERENCE_LONGITUDE_KEY, longitude)
        commit()
    }
}

/**
 * Only ever stores true; none of these helpers clears the flag.
 */
fun saveAlarmSet(context: Context) {
    val currentSharedPreferences = context.getSharedPreferences(PREFERENCE_KEY, MODE_PRIVATE)
    currentSharedPreferences.edit().run {
        putBoolean(PREFERENCE_ALARM_KEY, true)
        commit()
    }
}

/**
 * Both values are null until saveLatLng has run. Callers read the map with the same preference key
 * constants.
 */
fun loadLatLng(context: Context): Map<String, String?> {
    val currentSharedPreferences = context.getSharedPreferences(PREFERENCE_KEY, MODE_PRIVATE)
    return mapOf(
        PREFERENCE_LATITUDE_KEY to currentSharedPreferences.getString(
            PREFERENCE_LATITUDE_KEY,
            null
        ),
        PREFERENCE_LONGITUDE_KEY to currentSharedPreferences.getString(
            PREFERENCE_LONGITUDE_KEY, null
        )
    )
}

/**
 * Stays false until saveAlarmSet has stored true.
 */
fun loadAlarmSet(context: Context): Boolean {
    val currentSharedPreferences = context.getSharedPreferences(PREFERENCE_KEY, MODE_PRIVATE)
    return currentSharedPreferences.getBoolean(PREFERENCE_ALARM_KEY, false)
}

/**
 * Reads from the default preferences, not the PREFERENCE_KEY file. A missing key counts as
 * enabled, since the default is true.
 */
fun loadNotificationSettings(context: Context): Boolean {
    val settingsSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)
    return settingsSharedPreferences.getBoolean(
        context.getString(R.string.settings_notifications_key), true
    )
}

/**
 * Extra that carries the mode to NotificationService, so the service knows which alarm fired.
 */
const val NOTIFICATION_RECEIVER_MODE_EXTRA_KEY = "mode_value"

/**
 * The mode doubles as the PendingIntent request code, so the today and tomorrow alarms stay
 * separate. Calling again with the same mode matches the same PendingIntent, and AlarmManager then
 * replaces that alarm instead of adding a second one.
 */
fun setNotificationsAlarmService(mode: Int, context: Context) {
    val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
    val serviceIntent = Intent(context, NotificationService::class.java)
    serviceIntent.putExtra(NOTIFICATION_RECEIVER_MODE_EXTRA_KEY, mode)
    val servicePendingIntent = PendingIntent.getService(context, mode, serviceIntent, 0)
    val notificationsTime: Calendar = Calendar.getInstance()
    notificationsTime.timeInMillis = System.currentTimeMillis()

    // Set notification time, then add a random minutes value to it
    notificationsTime.set(Calendar.HOUR_OF_DAY, if (mode == MODE_TODAY) 9 else 21)
    // Only hour and minute are replaced, so seconds stay those of now. For example, MODE_TODAY
    // with a random 37 gives 09:37 today, or tomorrow when that time has already passed.
    notificationsTime.set(Calendar.MINUTE, (0..59).random())
    // The roll-over check runs after the random minute is set. For example, at 21:50 a
    // MODE_TOMORROW minute of 12 gives 21:12, which has passed, so the alarm starts tomorrow at
    // 21:12.
    if (notificationsTime.timeInMillis < System.currentTimeMillis()) {
        notificationsTime.add(Calendar.DAY_OF_MONTH, 1)
    }
    val alarmTriggerTime: Long = notificationsTime.timeInMillis
    // RTC does not wake a sleeping device, and inexact repeating lets the system move delivery.
    // After the first trigger the alarm repeats about once a day.
    alarmManager.setInexactRepeating(
        AlarmManager.RTC, alarmTriggerTime, AlarmManager.INTERVAL_DAY,
        servicePendingIntent
    )
}

/**
 * The channel id is a string, as NotificationChannel requires, and the notification id is an int.
 */
const val NOTIFICATIONS_CHANNEL_ID = "36815"
const val NOTIFICATION_ID = 36815

/**
 * Posts only for a strong or weak summary; any other summary returns silently. The channel is
 * still created first in that case.
 */
fun sendNotification(influence: InfluenceModel, mode: Int, context: Context) {
    // Create notification channel for Android versions from "Oreo" and above
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        val name = context.getString(R.string.system_notification_channel_name)
        val description =
            context.getString(R.string.system_notification_channel_description)
        val importance = NotificationManager.IMPORTANCE_DEFAULT
        val channel =
            NotificationChannel(NOTIFICATIONS_CHANNEL_ID, name, importance).apply {
                this.description = description
            }
        val notificationManager =
            context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Creating a channel whose id already exists does not make a duplicate, so this is safe to
        // repeat on every call.
        notificationManager.createNotificationChannel(channel)
    }
    val notificationTitle = context.getString(R.string.notification_title)
    val notificationContentPrefix =
        when (mode) {
            // For any other mode the prefix is empty, and the content is just the strong or weak
            // text.
            MODE_TODAY -> context.getString(R.string.notification_content_today_timestamp) + " "
            MODE_TOMORROW -> context.getString(R.string.notification_content_tomorrow_timestamp) + " "
            else -> ""
        }
    // Prepare notification logic
    val notificationContent: String
    if (influence.summary == INFLUENCE_SUMMARY_STRONG) {   // Strong influence case
        notificationContent =
            notificationContentPrefix + context.getString(R.string.notification_content_strong)
    } else if (influence.summary == INFLUENCE_SUMMARY_WEAK) {    // Weak influence case
        notificationContent =
            notificationContentPrefix + context.getString(R.string.notification_content_weak)
    } else {    // No influence - no notification
        return
    }
    // Intent that is being performed in case of click
    val mainActivityIntent = Intent(context, MainActivity::class.java).apply {
        // Tapping the notification clears the app's existing task and starts MainActivity as its
        // only activity.
        flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
    }
    val mainPendingIntent =
        PendingIntent.getActivity(context, 0, mainActivityIntent, 0)

    // Notification logic
    val notificationBuilder = NotificationCompat.Builder(
        context,
        NOTIFICATIONS_CHANNEL_ID
    )
        .setSmallIcon(R.drawable.ic_headache_strong)
        .setContentTitle(notificationTitle)
        .setContentText(notificationContent)
        .setPriority(NotificationCompat.PRIORITY_DEFAULT)
        .setContentIntent(mainPendingIntent)
        .setAutoCancel(true)
    with(NotificationManagerCompat.from(context)) {
        // Every call uses the same NOTIFICATION_ID, so a newer notification replaces any earlier
        // one still shown, today's or tomorrow's.
        notify(NOTIFICATION_ID, notificationBuilder.build())
    }
}

/**
 * Not cancelable, so the button is the only way out, and it finishes the activity. context must be
 * an Activity, or the cast throws ClassCastException.
 */
fun unexpectedErrorDialog(context: Context): android.app.AlertDialog {
    val dialogBuilder = android.app.AlertDialog.Builder(context)
    dialogBuilder.setMessage(R.string.dialog_unexpected_error_message)
    dialogBuilder.setCancelable(false)
    dialogBuilder.setPositiveButton(
        R.string.dialog_unexpected_error_button
    ) { _, _ ->
        Log.w(LOG_TAG, "Got click on finish button. Finishing activity")
        (context as Activity).finish()
    }
    return dialogBuilder.create()
}

/**
 * Cancelable: back or an outside tap only dismisses the dialog, while the button also finishes the
 * activity. The cast requires context to be an Activity.
 */
fun creditsDialog(context: Context): android.app.AlertDialog {
    val dialogBuilder = android.app.AlertDialog.Builder(context)
    dialogBuilder.setTitle(R.string.dialog_credits_title)
    dialogBuilder.setMessage(R.string.dialog_credits_message)
    dialogBuilder.setCancelable(true)
    dialogBuilder.setPositiveButton(
        R.string.dialog_credits_button
    ) { _, _ ->
        Log.w(LOG_TAG, "Got click on finish button. Finishing activity")
        (context as Activity).finish()
    }
    return dialogBuilder.create()
}

/**
 * Builds one sentence that names each factor flagged by the model. Temperature and humidity count
 * only when increasing, pressure only when decreasing. Any summary other than strong uses the weak
 * description text.
 */
fun influenceDialog(influenceModel: InfluenceModel, context: Context): android.app.AlertDialog {
    val influenceDescription: MutableList<String> = mutableListOf()
    Log.e("!!!", influenceModel.toString())
    if (influenceModel.temperature == INFLUENCE_TEMPERATURE_INCREASING_STRONG)
        influenceDescription.add(context.getString(R.string.dialog_influence_strong_temperature))
    else if (influenceModel.temperature == INFLUENCE_TEMPERATURE_INCREASING)
        influenceDescription.add(context.getString(R.string.dialog_influence_weak_temperature))

    if (influenceModel.humidity == INFLUENCE_HUMIDITY_INCREASING_STRONG)
        influenceDescription.add(context.getString(R.string.dialog_influence_strong_humidity))
    else if (influenceModel.humidity == INFLUENCE_HUMIDITY_INCREASING)
        influenceDescription.add(context.getString(R.string.dialog_influence_weak_humidity))

    if (influenceModel.pressure == INFLUENCE_PRESSURE_DECREASING_STRONG)
        influenceDescription.add(context.getString(R.string.dialog_influence_strong_pressure))
    else if (influenceModel.pressure == INFLUENCE_PRESSURE_DECREASING)
        influenceDescription.add(context.getString(R.string.dialog_influence_weak_pressure))

    var dialogMessage =
        if (influenceModel.summary == INFLUENCE_SUMMARY_STRONG)
            context.getString(R.string.influence_description_strong)
        else
            context.getString(R.string.influence_description_weak)
    // The [0] access requires that at least one factor matched above; with an empty list it throws
    // IndexOutOfBoundsException.
    dialogMessage += " " + context.getString(R.string.dialog_influence_hub) +
            " " + influenceDescription[0]
    // Items after the first are joined with ", ", and the last gets the "and" word. For three
    // factors A, B, C the tail reads "hub A, B and C". For two it reads "hub A and B".
    if (influenceDescription.size > 1) {
        for (i in 1 until influenceDescription.size) {
            dialogMessage +=
                if (i == influenceDescription.size - 1) {
                    " " + context.getString(R.string.dialog_influence_and_hub) +
                            " " + influenceDescription[i]
                } else {
                    ", " + influenceDescription[i]
                }
        }
    }
    val dialogBuilder = android.app.AlertDialog.Builder(context)
    dialogBuilder.setMessage(dialogMessage)
    dialogBuilder.setCancelable(true)
    // The empty listener still closes the dialog, because AlertDialog dismisses itself on a button
    // click. The label is the same string the credits dialog uses.
    dialogBuilder.setPositiveButton(
        R.string.dialog_credits_button
    ) { _, _ ->
    }
    return dialogBuilder.create()
}
