/*
 * Requests current conditions from Open-Meteo for the fix's coordinates, reads the JSON reply and
 * turns temperature, precipitation and wind into one readable sentence. Any failure while building
 * the URL, connecting, reading or parsing returns the fixed unavailable message instead of
 * throwing.
 */
package dev.ixsavan.yenerys

import java.net.URL
import org.json.JSONObject

internal fun fetchWeather(fix: Fix): String {
    return runCatching {
        // The system property yenerys.weather.url points the call at another server.
        val url = "${System.getProperty("yenerys.weather.url", "https://api.open-meteo.com")}/v1/forecast?latitude=${fix.lat}&longitude=${fix.lon}&current=temperature_2m,precipitation,wind_speed_10m&timezone=America%2FChicago"
        val body = URL(url).openConnection().run {
            // Both timeouts are in milliseconds, so a stalled server fails after eight seconds and
            // the default message is returned.
            connectTimeout = 8000
            readTimeout = 8000
            inputStream.bufferedReader().use { it.readText() }
        }
        val current = JSONObject(body).getJSONObject("current")
        "Open-Meteo, ${current.getString("time")} America/Chicago. Temperature ${current.getDouble("temperature_2m")} Celsius. Precipitation ${current.getDouble("precipitation")} millimeters. Wind ${current.getDouble("wind_speed_10m")} kilometers per hour."
    }.getOrDefault("Weather unavailable. Saved-route guidance is unaffected.")
}
