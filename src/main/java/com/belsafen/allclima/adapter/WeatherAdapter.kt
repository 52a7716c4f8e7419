/*
 * Shows one row per day with the weekday name, the max and min temperatures converted from Kelvin,
 * and an icon. Unlike the hourly adapter, it reads temp.max and temp.min rather than main.temp,
 * and it shows every entry in the list.
 */
package com.belsafen.allclima.adapter

import android.annotation.SuppressLint
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import com.belsafen.allclima.R
import com.belsafen.allclima.model.ForecastItem
import com.belsafen.allclima.utils.Constants
import com.belsafen.allclima.utils.getResourceId
import com.belsafen.allclima.utils.inflate
import kotlinx.android.synthetic.main.weatherday_item.view.*
import java.text.SimpleDateFormat
import java.util.Date

class WeatherAdapter(private val weathers: List<ForecastItem>) : RecyclerView.Adapter<WeatherAdapter.WeatherHolder>() {
    override fun getItemCount(): Int = weathers.size

    override fun onBindViewHolder(holder: WeatherHolder, position: Int) {
        holder.bindWeather(weathers[position])
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): WeatherHolder = WeatherHolder(parent.inflate(R.layout.weatherday_item, false))

    class WeatherHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        @SuppressLint("SetTextI18n", "SimpleDateFormat")
        fun bindWeather(weather: ForecastItem) {
            // "EEEE" gives the full weekday name, such as "Monday", in the default locale and time
            // zone.
            val sdf = SimpleDateFormat("EEEE")
            val dateResult = Date((weather.dt.toLong() * 1000))
            itemView.lblDay.text = sdf.format(dateResult)

            // Temperatures arrive in Kelvin
            if (Constants.selected) {
                // Fahrenheit conversion: a max of 295 K gives 295*9/5 = 531, minus 459.67 = 71.33,
                // shown as 71 after truncation. The Celsius branch would show 21.
                val max = weather.temp.max* 9 / 5 - 459.67
                val min = weather.temp.min* 9 / 5 - 459.67
                itemView.lblMax.text = "${max.toInt()} °"
                itemView.lblMin.text = "${min.toInt()} °"
            } else {
                val max = (weather.temp.max - 273.15).toInt()
                itemView.lblMax.text = "$max °"
                val min = (weather.temp.min - 273.15).toInt()
                itemView.lblMin.text = "$min °"
            }
            // As in the hourly rows, the icon code prefixed with "a" must match a drawable name.
            itemView.imgWeather.setImageResource(itemView.context.getResourceId("a" + weather.weather[0].icon))
        }
    }
}
