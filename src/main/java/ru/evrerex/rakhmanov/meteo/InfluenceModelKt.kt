/*
 * Integer grades for an influence summary and for change in temperature, pressure and humidity,
 * each scale running 0, 1, 2 from no change to strong.
 */
@file:JvmName("InfluenceModelKt")

package ru.evrerex.rakhmanov.meteo

const val INFLUENCE_SUMMARY_NONE = 0
const val INFLUENCE_SUMMARY_WEAK = 1
const val INFLUENCE_SUMMARY_STRONG = 2

const val INFLUENCE_TEMPERATURE_SAME = 0
const val INFLUENCE_TEMPERATURE_INCREASING = 1
const val INFLUENCE_TEMPERATURE_INCREASING_STRONG = 2

/**
 * Pressure is graded by falling, while temperature and humidity are graded by rising.
 */
const val INFLUENCE_PRESSURE_SAME = 0
const val INFLUENCE_PRESSURE_DECREASING = 1
const val INFLUENCE_PRESSURE_DECREASING_STRONG = 2

const val INFLUENCE_HUMIDITY_SAME = 0
const val INFLUENCE_HUMIDITY_INCREASING = 1
const val INFLUENCE_HUMIDITY_INCREASING_STRONG = 2
