/*
 * Lets the user add a city: the text in txtCity goes to WeatherService, and if the reply has a
 * body, its id is saved as a CityRealm record in Realm before the activity closes. onCreate must
 * run first, because it sets the service and realm fields that selectCity uses. It also loads a
 * banner ad. selectCity and back take a View, the signature of a click handler.
 */
package com.belsafen.allclima.activity

import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.view.View
import android.widget.Toast
import com.belsafen.allclima.R
import com.belsafen.allclima.model.CityRealm
import com.belsafen.allclima.model.WeatherResponse
import com.belsafen.allclima.viewModel.WeatherService
import com.google.android.gms.ads.AdRequest
import io.realm.Realm
import kotlinx.android.synthetic.main.activity_settings.*
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class SettingsActivity : AppCompatActivity() {

    lateinit var realm: Realm
    private lateinit var service: WeatherService

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings)
        service = WeatherService()
        // Realm.init has to come before Realm.getDefaultInstance, or the default instance cannot
        // be opened.
        Realm.init(this)
        realm =
            Realm.getDefaultInstance()
        val adRequest = AdRequest.Builder().build()
        adView.loadAd(adRequest)

    }

    fun selectCity(v : View) {
        // Empty input makes no network call and only shows the inform_city toast.
        if (txtCity.text.isNotEmpty()) {
            service.getWeatherByCity(txtCity.text.toString(), "YOUR_WEATHER_API_KEY").enqueue(object : Callback<WeatherResponse> {
                override fun onFailure(call: Call<WeatherResponse>?, t: Throwable?) {
                    Toast.makeText(this@SettingsActivity, getString(R.string.failed_to_connect), Toast.LENGTH_LONG).show()
                }

                override fun onResponse(call: Call<WeatherResponse>?, response: Response<WeatherResponse>?) {
                    // Retrofit gives a null body for non-success responses, so any error reply is
                    // reported as city not found.
                    if (response?.body() == null)
                        Toast.makeText(this@SettingsActivity, getString(R.string.city_not_found), Toast.LENGTH_LONG).show()
                    else {
                        response.body()?.let {
                            val cityModel = CityRealm()
                            cityModel.id = it.id
                            // Only the response id is stored. The insert runs asynchronously, and
                            // finish() is called at once without waiting for it to complete.
                            realm.executeTransactionAsync {
                                it.insert(cityModel)
                            }
                            finish()
                        }
                    }
                }
            })
        }
        else
            Toast.makeText(this, getString(R.string.inform_city), Toast.LENGTH_LONG).show()
    }

    fun back(v : View) {
        finish()
    }
}
