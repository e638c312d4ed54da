/*
 * Callbacks that receive each download's result (influence model, advices or current city) or a
 * RequestException when a download fails.
 */
package ru.evrerex.rakhmanov.meteo

interface DownloadResultInterface {
    fun onInfluenceModelDownloaded(influenceModel: InfluenceModel)
    fun onAdvicesDownloaded(advices: Array<AdviceModel>)
    fun onCurrentCityModelDownloaded(cityModel: CityModel)
    fun onDownloadError(requestException: RequestException)
}
