/*
 * Shows an hourly strip of forecast entries: the hour, a temperature converted from Kelvin, and an
 * icon drawable looked up by name. Each bind formats the entry's dt timestamp and picks the unit
 * from Constants.selected.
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
import kotlinx.android.synthetic.main.item_weather.view.*
import java.text.SimpleDateFormat
import java.util.Date

class HourlyAdapter(private val weathers: List<ForecastItem>) : RecyclerView.Adapter<HourlyAdapter.ViewHolder>() {
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bindWeather(weathers[position])
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = ViewHolder(parent.inflate(R.layout.item_weather, false))

    /**
     * The count is fixed at 8, whatever the list size. The list must hold at least 8 items, or
     * weathers[position] throws IndexOutOfBoundsException.
     */
    override fun getItemCount(): Int = 8

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        @SuppressLint("SetTextI18n", "SimpleDateFormat")
        fun bindWeather(weather: ForecastItem) {
            // "ha" gives the hour on a 12-hour clock plus the AM/PM marker, for example "3PM", in
            // the device's default time zone.
            val sdf = SimpleDateFormat("ha")
            // dt is in seconds. Converting to Long before multiplying by 1000 keeps the
            // millisecond value from overflowing Int.
            val dateResult = Date((weather.dt.toLong() * 1000))
            itemView.tvHour.text = sdf.format(dateResult)

            // Temperatures arrive in Kelvin
            if (Constants.selected) {
                val temp = (weather.main.temp * 9 / 5 - 459.67).toInt()
                itemView.tvTemperature.text = "$temp °"
            } else {
                val temp = (weather.main.temp - 273.15).toInt()
                itemView.tvTemperature.text = "$temp °"
            }
            // The drawable name is "a" plus the icon code. getResourceId must find a drawable with
            // that name.
            itemView.ivIcon.setImageResource(itemView.context.getResourceId("a" + weather.weather[0].icon))
        }
    }
}
