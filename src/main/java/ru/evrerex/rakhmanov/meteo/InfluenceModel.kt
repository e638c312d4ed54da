/*
 * Value type pairing a timestamp and coordinates with four integer influence levels.
 */
package ru.evrerex.rakhmanov.meteo

data class InfluenceModel(
        val timestamp: String,
        val latitude: String,
        val longitude: String,
        val summary: Int,
        val pressure: Int,
        val temperature: Int,
        val humidity: Int)
