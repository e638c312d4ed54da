/*
 * Resolves the city for the given coordinates and language on a background thread. Then, on the
 * main thread, it reports either the CityModel or the caught RequestException to the callback.
 */
package ru.evrerex.rakhmanov.meteo

import android.os.AsyncTask

class RequestCurrentCityTask(private val latitude: String, private val longitude: String, private val language: String, private val callback: DownloadResultInterface, private val force_fallback: Boolean = false): AsyncTask<Void, Void, Void>() {
    /**
     * Both fields start null, and doInBackground sets at most one of them; onPostExecute checks
     * the city first.
     */
    private var current_city: CityModel? = null
    private var requestException: RequestException? = null
    override fun doInBackground(vararg params: Void?): Void? {
        try {
            current_city = requestCurrentCity(latitude, longitude, language, force_fallback)
        } catch (requestException: RequestException) {
            this.requestException = requestException
        }


        return null
    }

    override fun onPostExecute(result: Void?) {
        if (current_city != null) {
            callback.onCurrentCityModelDownloaded(current_city!!)
        } else {
            if (requestException != null) {
                callback.onDownloadError(requestException!!)
            }
        }
    }

}
