/*
 * Exception carrying an error code, message, model type and server name.
 */
package ru.evrerex.rakhmanov.meteo

data class RequestException(
        val code: Int,
        override val message: String,
        val model_type: Int,
        val server: String): Exception(message)
