/*
 * Fetches advices for a language on a background thread and hands the outcome to a
 * DownloadResultInterface on the main thread, carrying it between the two phases in fields.
 */
package ru.evrerex.rakhmanov.meteo

import android.os.AsyncTask

class LoadAdvicesTask(private val language: String, private val callback: DownloadResultInterface, private val force_fallback: Boolean = false) : AsyncTask<Void, Void, Void>() {
    override fun doInBackground(vararg params: Void?): Void? {
        try {
            advices = requestAdvices(language, force_fallback)
        } catch (requestException:RequestException) {
            this.requestException = requestException
        }


        return null
    }
    private lateinit var advices: Array<AdviceModel>
    private var requestException: RequestException? = null

    override fun onPostExecute(result: Void?) {
        // Reading an unset lateinit property throws, so isInitialized decides whether the request
        // produced an array or failed.
        if (this::advices.isInitialized) {
            callback.onAdvicesDownloaded(advices)
        } else {
            if (requestException != null) {
                callback.onDownloadError(requestException!!)
            }
        }
    }
}
