/*
 * Immutable value holding one advice entry as a title and its content text.
 */
package ru.evrerex.rakhmanov.meteo

data class AdviceModel(val title: String, val content: String)
