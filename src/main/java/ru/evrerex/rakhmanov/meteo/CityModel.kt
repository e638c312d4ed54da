/*
 * Value type naming a city, with its latitude and longitude kept as strings.
 */
package ru.evrerex.rakhmanov.meteo

data class CityModel(
        val name: String,
        val latitude: String,
        val longitude: String)
