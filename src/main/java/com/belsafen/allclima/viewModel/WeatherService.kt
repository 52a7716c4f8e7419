/*
 * Retrofit builds an implementation of these GET calls against Constants.baseUrl, adds each
 * parameter as a query pair and decodes the JSON with Gson into WeatherResponse. Each method only
 * creates a Call; the request goes out when the caller enqueues or executes it.
 */
package com.belsafen.allclima.viewModel

import android.os.Handler
import android.os.Looper
import com.belsafen.allclima.model.WeatherResponse
import com.belsafen.allclima.utils.Constants
import retrofit2.Call
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.GET
import retrofit2.http.Query

/** The weather service's calls; the key goes as appid. */
interface WeatherService {
    /**
     * Daily forecast for a position; cnt is the number of days asked for.
     */
    @GET("forecast/daily")
    fun getWeather(@Query("lat") lat: String, @Query("lon") lon: String, @Query("appid") key: String, @Query("cnt") cnt: String): Call<WeatherResponse>

    @GET("forecast/daily")
    fun getWeatherById(@Query("id") id: String, @Query("appid") key: String, @Query("cnt") cnt: String): Call<WeatherResponse>

    @GET("forecast")
    fun getWeatherHourly(@Query("lat") lat: String, @Query("lon") lon: String, @Query("appid") key: String): Call<WeatherResponse>

    @GET("forecast")
    fun getHourlyById(@Query("id") id: String, @Query("appid") key: String): Call<WeatherResponse>

    /**
     * All ids go in a single id parameter, comma-separated when there are several cities.
     */
    @GET("group")
    fun getGroup(@Query("id") ids: String, @Query("appid") key: String): Call<WeatherResponse>

    @GET("weather")
    fun getWeatherByCity(@Query("q") name: String, @Query("appid") key: String): Call<WeatherResponse>

    /**
     * invoke makes WeatherService() build a new client each time, reading baseUrl at that moment.
     */
    companion object {
        /** Callbacks are posted to the main looper, so they may change views. */
        operator fun invoke(): WeatherService = Retrofit.Builder()
            .baseUrl(Constants.baseUrl)
            .addConverterFactory(GsonConverterFactory.create())
            .callbackExecutor { Handler(Looper.getMainLooper()).post(it) }
            .build()
            .create(WeatherService::class.java)
    }
}
