/*
 * Process-wide settings; WeatherService() reads baseUrl when it builds a client, so a change
 * reaches only clients built afterwards.
 */
package com.belsafen.allclima.utils

object Constants {
    /** The city chosen in the list; 0 means none, so the main screen follows the location. */
    var selectedId = 0
    /** True shows Fahrenheit, false Celsius. */
    var selected = true
    /** Where the weather service is reached. */
    var baseUrl = "https://api.openweathermap.org/data/2.5/"
}
