// Stand-in for the app's meteo server, which can't be had here. It answers the calls that Utils.kt
// makes, over HTTPS on port 443 of the given address, under the given base path, from the small
// table of cities, their daily readings and the advices below. The certificate comes from the key
// store that javax.net.ssl.keyStore names (tools/android-build.sh makes it).
package stubs.meteoserver

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.net.InetSocketAddress
import java.time.LocalDate
import javax.net.ssl.SSLContext
import org.json.JSONArray
import org.json.JSONObject

class Reading(val pressure: Int, val temperature: Int, val humidity: Int)

class City(
    val names: Map<String, String>,
    val latitude: Double,
    val longitude: Double,
    val yesterday: Reading,
    val today: Reading,
    val tomorrow: Reading
)

val CITIES = listOf(
    City(mapOf("en" to "Moscow", "ru" to "Москва"), 55.76, 37.62,
        Reading(1015, -5, 70), Reading(1007, -1, 80), Reading(1003, 3, 83)),
    City(mapOf("en" to "Saint Petersburg", "ru" to "Санкт-Петербург"), 59.94, 30.31,
        Reading(1012, -3, 85), Reading(1013, -4, 84), Reading(1000, -1, 95)),
    City(mapOf("en" to "London", "ru" to "Лондон"), 51.51, -0.13,
        Reading(1020, 8, 75), Reading(1016, 9, 88), Reading(1016, 9, 86)),
    City(mapOf("en" to "Novosibirsk", "ru" to "Новосибирск"), 55.03, 82.92,
        Reading(1018, -12, 60), Reading(1018, -11, 62), Reading(1009, -2, 70))
)

val ADVICES = mapOf(
    "en" to listOf(
        "Water" to "Drink enough water through the day.",
        "Sleep" to "Go to bed and get up at the same time.",
        "Air" to "Air the room before you sleep."
    ),
    "ru" to listOf(
        "Вода" to "Пейте достаточно воды в течение дня.",
        "Сон" to "Ложитесь и вставайте в одно и то же время.",
        "Воздух" to "Проветривайте комнату перед сном."
    )
)

/** 0 for a change below weak, 1 from weak, 2 from strong. */
fun level(change: Int, weak: Int, strong: Int) = when {
    change >= strong -> 2
    change >= weak -> 1
    else -> 0
}

fun nearestCity(latitude: Double, longitude: Double): City = CITIES.minByOrNull {
    val dx = (it.longitude - longitude) * Math.cos(Math.toRadians(latitude))
    val dy = it.latitude - latitude
    dx * dx + dy * dy
}!!

/** The influence of the change from one day's readings to the next's. */
fun influence(city: City, from: Reading, to: Reading, day: LocalDate): JSONObject {
    val pressure = level(from.pressure - to.pressure, 3, 8)
    val temperature = level(to.temperature - from.temperature, 3, 8)
    val humidity = level(to.humidity - from.humidity, 5, 15)
    return JSONObject()
        .put("timestamp", day.toString())
        .put("latitude", city.latitude.toString())
        .put("longitude", city.longitude.toString())
        .put("summary", maxOf(pressure, temperature, humidity))
        .put("pressure", pressure)
        .put("temperature", temperature)
        .put("humidity", humidity)
}

/** The status and body for a path below the base path. */
fun answer(path: String): Pair<Int, String> {
    val parts = path.trim('/').split('/')
    if (parts.size < 2 || parts[0] != "api") return 404 to "Not found"
    if (parts[1] == "advices" && parts.size == 3) {
        val advices = JSONArray()
        ADVICES[parts[2]].orEmpty().forEach {
            advices.put(JSONObject().put("title", it.first).put("content", it.second))
        }
        return 200 to JSONObject().put("advices", advices).toString()
    }
    val latitude = parts.getOrNull(2)?.toDoubleOrNull()
    val longitude = parts.getOrNull(3)?.toDoubleOrNull()
    if (latitude == null || longitude == null) return 400 to "Bad coordinates"
    val city = nearestCity(latitude, longitude)
    val today = LocalDate.now()
    return when {
        parts[1] == "define_city" && parts.size == 5 -> 200 to JSONObject()
            .put("name", city.names[parts[4]] ?: city.names.getValue("en"))
            .put("latitude", city.latitude.toString())
            .put("longitude", city.longitude.toString()).toString()
        parts[1] == "current_influence" && parts.size == 4 ->
            200 to influence(city, city.yesterday, city.today, today).toString()
        parts[1] == "tomorrow_influence" && parts.size == 4 ->
            200 to influence(city, city.today, city.tomorrow, today.plusDays(1)).toString()
        else -> 404 to "Not found"
    }
}

class MeteoServerStub(address: String, basePath: String = "") {
    private val server = HttpsServer.create(InetSocketAddress(address, 443), 0)

    init {
        server.httpsConfigurator = HttpsConfigurator(SSLContext.getDefault())
        server.createContext("$basePath/") { exchange -> respond(exchange, basePath) }
    }

    private fun respond(exchange: HttpExchange, basePath: String) {
        val (status, body) = answer(exchange.requestURI.path.removePrefix(basePath))
        val bytes = body.toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    fun start() = server.start()

    fun stop() = server.stop(0)
}

/** Runs both instances, the primary on 127.0.0.1 and the fallback on 127.0.0.2 under /drwez. */
fun main() {
    MeteoServerStub("127.0.0.1").start()
    MeteoServerStub("127.0.0.2", "/drwez").start()
    println("Meteo server stand-in listening on 127.0.0.1:443 and 127.0.0.2:443/drwez")
}
