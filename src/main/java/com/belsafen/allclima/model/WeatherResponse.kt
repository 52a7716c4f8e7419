/*
 * Gson fills these classes from every weather reply: daily replies use temp, 3-hour and current
 * ones use main, and any key a reply lacks keeps its default, since all-default parameters give
 * Gson a no-argument constructor.
 */
package com.belsafen.allclima.model

// Replies of the weather service (OpenWeatherMap API 2.5), read by Gson. Temperatures are in Kelvin.

class WeatherResponse(val id: Int = 0, val city: City = City(), val list: List<ForecastItem> = listOf())

class City(val id: Int = 0, val name: String = "")

class ForecastItem(
    val dt: Int = 0,
    val name: String = "",
    val main: Main = Main(),
    val temp: Temp = Temp(),
    val humidity: Int = 0,
    val pressure: Double = 0.0,
    val speed: Double = 0.0,
    val deg: Int = 0,
    val clouds: Int = 0,
    val rain: Double = 0.0,
    val snow: Double = 0.0,
    val weather: List<Weather> = listOf()
)

class Main(val temp: Double = 0.0)

class Temp(val day: Double = 0.0, val min: Double = 0.0, val max: Double = 0.0)

class Weather(val main: String = "", val icon: String = "")
