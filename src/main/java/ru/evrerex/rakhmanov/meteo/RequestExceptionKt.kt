/*
 * Integer codes naming the model type a request concerns and the cause of a failed request.
 */
@file:JvmName("RequestExceptionKt")

package ru.evrerex.rakhmanov.meteo

const val MODEL_TYPE_INFLUENCE = 3
const val MODEL_TYPE_ADVICE = 1
const val MODEL_TYPE_CURRENT_CITY = 2



/**
 * Failure causes take distinct values 1 to 6, so a cause is told apart by its value alone.
 */
const val REQUEST_EXCEPTION_BAD_MODE = 1
const val REQUEST_EXCEPTION_BAD_URL = 2
const val REQUEST_EXCEPTION_TCP_ERROR = 3
const val REQUEST_EXCEPTION_UNKNOWN = 4
const val REQUEST_EXCEPTION_BAD_RESPONSE = 5
const val REQUEST_EXCEPTION_NO_INTERNET = 6
