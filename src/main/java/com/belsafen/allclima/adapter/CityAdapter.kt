/*
 * Shows one row per ForecastItem with its name and temperature. The row background is blue for day
 * icons and dark for night icons. A tap on a row is passed to listener as the row position. The
 * adapter's listener is copied into each holder on every bind, so a listener set later reaches
 * rows when they are rebound.
 */
package com.belsafen.allclima.adapter

import android.annotation.SuppressLint
import android.os.Build
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import com.belsafen.allclima.R
import com.belsafen.allclima.model.ForecastItem
import com.belsafen.allclima.utils.Constants
import com.belsafen.allclima.utils.inflate
import kotlinx.android.synthetic.main.item_city.view.*

class CityAdapter(private val weathers: List<ForecastItem>) : RecyclerView.Adapter<CityAdapter.ViewHolder>() {
    // Null means tapping a row does nothing, because the holder calls it with ?.
    var listener: ClickListener? = null

    override fun getItemCount(): Int = weathers.size

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.listener = listener
        holder.bindWeather(weathers[position], position)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = ViewHolder(parent.inflate(R.layout.item_city, false))

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var listener: ClickListener? = null

        @SuppressLint("SetTextI18n")
        fun bindWeather(weather: ForecastItem, position: Int) {
            // Day icons end with "d", night icons with "n"
            if (weather.weather[0].icon.contains("d")) {
                // The themed getColor overload exists only from API 23 (M). Older devices use the
                // deprecated one-argument form.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                    itemView.cityView.setBackgroundColor(itemView.resources.getColor(R.color.bg_blue, itemView.context.theme))
                else
                    itemView.cityView.setBackgroundColor(itemView.resources.getColor(R.color.bg_blue))
            } else {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                    itemView.cityView.setBackgroundColor(itemView.resources.getColor(R.color.bg_dark, itemView.context.theme))
                else
                    itemView.cityView.setBackgroundColor(itemView.resources.getColor(R.color.bg_dark))
            }

            itemView.tvCity.text = weather.name
            // Temperatures arrive in Kelvin
            if (Constants.selected) {
                // When Constants.selected is true, Kelvin is converted to Fahrenheit: 300 K gives
                // 300*9/5 = 540, minus 459.67 = 80.33, shown as 80. Otherwise Celsius is shown:
                // 300 - 273.15 = 26.85, shown as 26. toInt truncates toward zero, so -0.5 shows as
                // 0.
                val temp = (weather.main.temp * 9 / 5 - 459.67).toInt()
                itemView.tvTemp.text = "$temp °"
            } else {
                val temp = (weather.main.temp - 273.15).toInt()
                itemView.tvTemp.text = "$temp °"
            }

            // The position is captured when the row is bound, so the index passed to selected is
            // the one from the last bind.
            itemView.setOnClickListener {
                listener?.selected(position)
            }
        }
    }

    // Implemented by whoever sets listener. It receives the index into the list given to the
    // constructor.
    interface ClickListener {
        fun selected(index: Int)
    }
}
