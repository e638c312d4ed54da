package ru.evrerex.rakhmanov.meteo

import android.util.Log
import java.io.IOException
import java.net.HttpURLConnection
import java.net.MalformedURLException
import java.net.URL
import javax.net.ssl.HttpsURLConnection

/**
 * Makes one blocking GET to the meteo server. Returns the body of a 200 answer and null for any
 * other status; a failure to reach the server leaves as RequestException for modelType and
 * serverUrl, so the caller knows what to reload and from where.
 */
class HttpHandler {
    private val LOG_TAG = "Meteo [HttpHandler]"

    fun makeServerCall(requestUrl: String, modelType: Int, serverUrl: String): String? {
        Log.i(LOG_TAG, "makeServerCall: GET $requestUrl")
        try {
            val connection = URL(requestUrl).openConnection() as HttpsURLConnection
            try {
                connection.connectTimeout = 5000
                connection.readTimeout = 10000
                if (connection.responseCode != HttpURLConnection.HTTP_OK) {
                    Log.e(LOG_TAG, "makeServerCall: Got status ${connection.responseCode}")
                    return null
                }
                return connection.inputStream.bufferedReader().use { it.readText() }
            } finally {
                connection.disconnect()
            }
        } catch (e: MalformedURLException) {
            throw RequestException(REQUEST_EXCEPTION_BAD_URL, e.toString(), modelType, serverUrl)
        } catch (e: IOException) {
            throw RequestException(REQUEST_EXCEPTION_TCP_ERROR, e.toString(), modelType, serverUrl)
        }
    }
}
