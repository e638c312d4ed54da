package ru.evrerex.rakhmanov.meteo

import android.os.AsyncTask

/**
 * This is a background task which reads weather information in a background
 *   thread
 */
class RequestInfluenceTask internal constructor(
    private val latitude: String,
    private val longitude: String,
    private val mode: Int = MODE_TODAY,
    private val callback: DownloadResultInterface,
    private val forceFallback: Boolean = false
) : AsyncTask<Void, Void, Void>() {

    /**
     * Set on the background thread and read in onPostExecute on the main thread.
     */
    private var influenceModel: InfluenceModel? = null
    private var requestException: RequestException? = null

    override fun doInBackground(vararg params: Void?): Void? {
        // Keep the request failure so that it can be reported to the callback
        try {
            influenceModel = requestInfluenceModel(latitude, longitude, mode, forceFallback)
        } catch (requestException: RequestException) {
            this.requestException = requestException
        }
        return null
    }

    override fun onPostExecute(voids: Void?) {
        // Check and pass received influence model to the callback
        if (influenceModel != null) {
            callback.onInfluenceModelDownloaded(influenceModel!!)
            return
        }
        if (requestException != null) {
            callback.onDownloadError(requestException!!)
        }
    }
}
