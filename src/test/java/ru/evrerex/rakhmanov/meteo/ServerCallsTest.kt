/*
 * Runs Robolectric JUnit tests of requestCurrentCity, requestInfluenceModel and requestAdvices
 * against the test servers named "primary" and "fallback". Tests stop one or both servers to check
 * which server answers. They also check the code, model type and server carried by each
 * RequestException.
 */
package ru.evrerex.rakhmanov.meteo

import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ServerCallsTest {
    @get:Rule
    val servers = MeteoServers()

    @Test
    fun cityInfluenceAndAdvices() {
        // The reply holds the city's own coordinates, not the rounded ones that were sent.
        assertEquals(CityModel("Moscow", "55.76", "37.62"), requestCurrentCity("55.7", "37.5", LANGUAGE_ENGLISH))
        assertEquals("Лондон", requestCurrentCity("51.5", "-0.1", LANGUAGE_RUSSIAN).name)

        val today = requestInfluenceModel("55.76", "37.62", MODE_TODAY)
        // The four values are compared in the order summary, pressure, temperature, humidity.
        assertEquals(listOf(2, 2, 1, 1), with(today) { listOf(summary, pressure, temperature, humidity) })
        val tomorrow = requestInfluenceModel("55.76", "37.62", MODE_TOMORROW)
        assertEquals(listOf(1, 1, 1, 0), with(tomorrow) { listOf(summary, pressure, temperature, humidity) })

        assertEquals(3, requestAdvices(LANGUAGE_RUSSIAN).size)
        // An unknown language gives an empty list, not an exception.
        assertEquals(0, requestAdvices("de").size)
    }

    @Test
    fun primaryIsUsedWhileItIsUp() {
        servers.stop("fallback")
        assertEquals("Moscow", requestCurrentCity("55.7", "37.5", LANGUAGE_ENGLISH).name)
    }

    @Test
    fun fallbackAnswersWhenAskedOrWhenThePrimaryIsDown() {
        // Passing true sends the request to the fallback even while the primary is up.
        assertEquals(3, requestAdvices(LANGUAGE_ENGLISH, true).size)
        servers.stop("primary")
        assertEquals("59.94", requestInfluenceModel("59.9", "30.3", MODE_TODAY).latitude)
    }

    @Test
    fun failuresLeaveAsRequestException() {
        // Mode 3 is neither MODE_TODAY nor MODE_TOMORROW.
        val badMode = assertThrows(RequestException::class.java) { requestInfluenceModel("55.76", "37.62", 3) }
        assertEquals(listOf(REQUEST_EXCEPTION_BAD_MODE, MODEL_TYPE_INFLUENCE), listOf(badMode.code, badMode.model_type))

        val badCoordinates = assertThrows(RequestException::class.java) { requestInfluenceModel("north", "east", MODE_TODAY) }
        assertEquals(REQUEST_EXCEPTION_BAD_RESPONSE, badCoordinates.code)
        // Non-numeric coordinates are reported against SERVER_URL.
        assertEquals(SERVER_URL, badCoordinates.server)

        servers.stop("primary")
        servers.stop("fallback")
        // With both servers down, the error names FALLBACK_SERVER_URL.
        val down = assertThrows(RequestException::class.java) { requestCurrentCity("55.7", "37.5", LANGUAGE_ENGLISH) }
        assertEquals(
            listOf(REQUEST_EXCEPTION_TCP_ERROR, MODEL_TYPE_CURRENT_CITY, FALLBACK_SERVER_URL),
            listOf(down.code, down.model_type, down.server)
        )
    }
}
