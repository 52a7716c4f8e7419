/*
 * Shows the weather either for the device's position or for a city chosen elsewhere. After
 * onCreate, location permissions are asked for in turn, then requestProvider gets one location
 * fix, and onLocationChanged turns that fix into a daily and an hourly forecast call. baseCall
 * sends each call and hands the body to updateUI or updateHourly. Constants.selectedId is shared
 * with other screens: when it is above zero, onResume fetches by city id, and updateUI stores the
 * fetched city id in Realm only while it is not. realm must be opened in onCreate before any daily
 * response can arrive.
 */
package com.belsafen.allclima.activity

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Build
import android.os.Bundle
import android.os.Looper
import android.provider.Settings
import android.support.v4.app.ActivityCompat
import android.support.v4.content.ContextCompat
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.LinearLayoutManager
import android.view.View
import android.widget.Toast
import com.belsafen.allclima.R
import com.belsafen.allclima.adapter.HourlyAdapter
import com.belsafen.allclima.adapter.WeatherAdapter
import com.belsafen.allclima.model.CityRealm
import com.belsafen.allclima.model.WeatherResponse
import com.belsafen.allclima.utils.Constants
import com.belsafen.allclima.utils.getDirection
import com.belsafen.allclima.utils.getResourceId
import com.belsafen.allclima.viewModel.WeatherService
import com.google.android.gms.ads.MobileAds
import io.realm.Realm
import kotlinx.android.synthetic.main.activity_main.*
import java.text.SimpleDateFormat
import java.util.Date
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * The activity is its own LocationListener, so the single fix and any provider changes come back
 * to the methods below.
 */
class MainActivity : AppCompatActivity(), LocationListener {

    private lateinit var realm           : Realm
    private var locationManager          : LocationManager? = null
    private var currentLocation          : Location?        = null
    /**
     * Starts on the network provider, and onProviderDisabled swaps it with GPS; every later
     * requestProvider call uses whichever value is stored here.
     */
    private var currentProvider          : String           = LocationManager.NETWORK_PROVIDER
    private lateinit var adapter         : WeatherAdapter
    private lateinit var linearLayoutManager: LinearLayoutManager
    private lateinit var service         : WeatherService

    /**
     * These codes tell apart the fine-location step (100), the coarse-location step (101) and the
     * return from the settings screen (300) when results come back.
     */
    private val LOCATION_REQUEST_CODE    = 100
    private val LOCATION_REQUEST_CODE2   = 101
    private val REQUESTED_LOCATION       = 300


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        // Realm.init has to run before getDefaultInstance, and updateUI writes through this
        // instance.
        Realm.init(this)
        realm = Realm.getDefaultInstance()

        MobileAds.initialize(this, "YOUR_ADMOB_APP_ID")

        service         = WeatherService()
        locationManager = getSystemService(Context.LOCATION_SERVICE) as LocationManager
        // If fine location is already granted, checkPermission goes straight to requestProvider;
        // otherwise the answer arrives in onRequestPermissionsResult under code 100.
        checkPermission(permissionString = android.Manifest.permission.ACCESS_FINE_LOCATION, permissionCode = LOCATION_REQUEST_CODE)

    }

    /**
     * Permissions form a chain: fine location under 100 leads to coarse location under 101, and
     * only a grant at 101 starts the location request. grantResults can be empty when the request
     * is interrupted, hence the isNotEmpty checks.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        if (requestCode == LOCATION_REQUEST_CODE) {
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Fine location granted, check coarse location next
                checkPermission(permissionString = android.Manifest.permission.ACCESS_COARSE_LOCATION, permissionCode = LOCATION_REQUEST_CODE2)
            } else if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.ACCESS_FINE_LOCATION)) {
                // While the system still allows a rationale, a refusal simply shows the
                // fine-location prompt again.
                checkPermission(permissionString = android.Manifest.permission.ACCESS_FINE_LOCATION, permissionCode = LOCATION_REQUEST_CODE)
            } else {
                // The user chose not to be asked again, so the system would refuse at once.
                Toast.makeText(this, getString(R.string.no_location_available), Toast.LENGTH_LONG).show()
            }
        } else if (requestCode == LOCATION_REQUEST_CODE2) {
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // The provider is the one stored in currentProvider, which is network unless
                // onProviderDisabled has switched it.
                requestProvider(currentProvider)
            } else {
                checkPermission(permissionString = android.Manifest.permission.ACCESS_FINE_LOCATION, permissionCode = LOCATION_REQUEST_CODE2)
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // An id above zero means a city was picked, so both forecasts are fetched by id. This also
        // runs after onCreate, so the id calls and the location flow can both deliver into the
        // same views.
        if (Constants.selectedId > 0) {
            // The last flag of baseCall picks the target: false sends the body to updateUI, true
            // sends it to updateHourly.
            baseCall(service.getWeatherById(Constants.selectedId.toString()    , "YOUR_OPENWEATHERMAP_API_KEY", "14"), false)
            baseCall(service.getHourlyById(Constants.selectedId.toString()     , "YOUR_OPENWEATHERMAP_API_KEY"), true)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Back from the location settings, whatever the result: the location is asked for again.
        if (requestCode == REQUESTED_LOCATION) requestProvider(currentProvider)
    }

    override fun onDestroy() {
        super.onDestroy()
        // A single fix still pending would reach this activity after it is gone.
        locationManager?.removeUpdates(this)
    }

    /**
     * When the user returns from the city list, onResume runs again and fetches for whatever
     * Constants.selectedId then holds.
     */
    fun changeCity(v: View) {
        startActivity(Intent(this, CityListActivity::class.java))
    }

    // Request Provider's Current Location
    // Show alertDialog if location settings is off

    private fun requestProvider(provider: String) {
        val locationMode: Int

        try {
            locationMode = Settings.Secure.getInt(this.contentResolver, Settings.Secure.LOCATION_MODE)
            // With location off, a dialog offers the settings screen, whose return is handled in
            // onActivityResult under REQUESTED_LOCATION, or closes the activity on cancel.
            if (locationMode == Settings.Secure.LOCATION_MODE_OFF) {
                val builder = AlertDialog.Builder(this)
                builder.setMessage(getString(R.string.turn_location_on))
                builder.setPositiveButton(getString(R.string.lets_do_it)) { di, i ->
                    val intent = Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)
                    startActivityForResult(intent, REQUESTED_LOCATION)
                }
                builder.setNegativeButton(getString(R.string.cancel)) { di, i ->
                    this.finish()
                }
                builder.create().show()
            } else {
                // Only one fix is asked for, and it is delivered to onLocationChanged on the main
                // looper, so the weather calls start from the UI thread; the call needs a location
                // permission, hence the SecurityException catch.
                locationManager?.requestSingleUpdate(provider, this, Looper.getMainLooper())
            }
        } catch (exception: SecurityException) {
            Toast.makeText(this, getString(R.string.no_location_available), Toast.LENGTH_LONG).show()
        }
    }

    // Request permission
    // Call request location

    private fun checkPermission(permissionString: String, permissionCode: Int) {

        // The permission is requested only when it is missing; when it is already held, this goes
        // on to the location request.
        if(ContextCompat.checkSelfPermission(this, permissionString) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, arrayOf(permissionString), permissionCode)
        } else {
            requestProvider(currentProvider)
        }
    }

    @SuppressLint("SetTextI18n", "SimpleDateFormat")
    fun updateUI(response: WeatherResponse) {

        // Only when no city was chosen is the location's city remembered: the first CityRealm row
        // gets response.city.id, or a row is created if none exists. The transaction runs
        // asynchronously, and the row is changed inside it.
        if (Constants.selectedId <= 0) {
            realm.executeTransactionAsync(Realm.Transaction {
                val realmCity = it.where(CityRealm::class.java)?.findFirst()

                if (realmCity == null) {
                    val city    = CityRealm()
                    city.id     = response.city.id
                    it.insert(city)
                } else {
                    realmCity.id = response.city.id
                }

            })
        }

        // "EEEE" gives the full weekday name in the default locale, for example "Monday", taken
        // from the device clock and not from the forecast.
        val simpleDateFormat = SimpleDateFormat("EEEE")
        val currentDay       = simpleDateFormat.format(Date())

        tvDay.text           = currentDay
        tvCity.text          = response.city.name


        val sharedPreferences    = getSharedPreferences("degree", Context.MODE_PRIVATE)
        // The "f" flag defaults to true, so Fahrenheit is shown unless false was stored; the value
        // is also copied into Constants.selected.
        Constants.selected       = sharedPreferences.getBoolean("f", true)
        val temperature: Int
        val maxTemperature: Int
        val minTemperature: Int

        // Check what degree option has selected
        if (Constants.selected) {
            // list[0] is treated as today and its temperatures as kelvin, as the converters
            // expect; an empty list would throw here.
            temperature       = convertToF(response.list[0].temp.day)
            maxTemperature    = convertToF(response.list[0].temp.max)
            minTemperature    = convertToF(response.list[0].temp.min)
        } else {
            temperature       = convertToC(response.list[0].temp.day)
            maxTemperature    = convertToC(response.list[0].temp.max)
            minTemperature    = convertToC(response.list[0].temp.min)
        }

        // Check current time day
             if (response.list[0].weather[0].icon.contains("d")) {

                 // getColor with a theme exists from API 23, so older devices use the one-argument
                 // form.
                 if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                     bgView.setBackgroundColor(resources.getColor(R.color.bg_blue, theme))
                     appbar.setBackgroundColor(resources.getColor(R.color.bg_blue, theme))
                 } else {
                     bgView.setBackgroundColor(resources.getColor(R.color.bg_blue))
                     appbar.setBackgroundColor(resources.getColor(R.color.bg_blue))
                 }

            } else {

             if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                 bgView.setBackgroundColor(resources.getColor(R.color.bg_dark, theme))
                 appbar.setBackgroundColor(resources.getColor(R.color.bg_dark, theme))
             } else {
                 bgView.setBackgroundColor(resources.getColor(R.color.bg_dark))
                 appbar.setBackgroundColor(resources.getColor(R.color.bg_dark))
             }

        }

        tvTemperature.text       = "$temperature °"
        tvMax.text               = "$maxTemperature °"
        tvMin.text               = "$minTemperature °"
        tvHumidity.text          = "${response.list[0].humidity} %"
        tvWind.text              = "${response.list[0].speed} m/s"
        tvDirection.text         = getDirection(response.list[0].deg)
        tvPressure.text          = "${response.list[0].pressure} hPA"
        tvClouds.text            = "${response.list[0].clouds} %"
        tvCloudiness.text        = "${response.list[0].clouds} %"
        tvHumidityDtl.text       = "${response.list[0].humidity} %"
        tvWindSpeedDtl.text      = "${response.list[0].speed} m/s"
        tvWindDirectionDtl.text  = getDirection(response.list[0].deg)
        tvRain.text              = "${response.list[0].rain} m"
        tvSnow.text              = "${response.list[0].snow} m"
        tvDescription.text       = response.list[0].weather[0].main

        // The drawable name is the icon code with "a" in front, and getResourceId resolves it.
        imageView.setImageResource(getResourceId("a${response.list[0].weather[0].icon}"))

        // Dropping index 0 leaves today out of the list below; with a single entry the list is
        // empty.
        val list                 = response.list.subList(1, response.list.size)

        // A new layout manager and adapter replace the old ones on every response.
        linearLayoutManager      = LinearLayoutManager(this)
        recyclerView.layoutManager = linearLayoutManager
        adapter                  = WeatherAdapter(list)
        recyclerView.adapter     = adapter

    }

    private fun updateHourly(response: WeatherResponse) {

        // Unlike the daily list, every hourly entry is shown, in a horizontal list.
        val adapter              = HourlyAdapter(response.list)
        val manager              = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
        rvHourly.layoutManager   = manager
        rvHourly.adapter         = adapter
    }



    /**
     * Converts kelvin to Celsius; toInt truncates toward zero, so 300.0 K gives 26.85 and then 26.
     */
    private fun convertToC(temperature: Double): Int {
        return (temperature - 273.15).toInt()
    }

    /**
     * Converts kelvin to Fahrenheit as K×9/5 − 459.67, so 300 K gives 540 − 459.67 = 80.33 and
     * then 80.
     */
    private fun convertToF(temperature: Double): Int {
        return ((temperature*9/5) - 459.67).toInt()
    }

    override fun onLocationChanged(location: Location) {
        // currentLocation is kept, but the request uses the location passed in.
        currentLocation = location
        requestWeather(location)
    }

    override fun onProviderDisabled(provider: String) {
        // The other provider is tried: a disabled network provider leads to a GPS request, and
        // anything else leads back to network.
        currentProvider = if(provider == LocationManager.NETWORK_PROVIDER) LocationManager.GPS_PROVIDER else LocationManager.NETWORK_PROVIDER
        requestProvider(currentProvider)
    }

    override fun onProviderEnabled(provider: String) {}

    override fun onStatusChanged(provider: String, status: Int, extras: Bundle) {}

    private fun requestWeather(location: Location) {
        // Latitude and longitude are passed as decimal strings.
        val requestDaily = service.getWeather(location.latitude.toString(), location.longitude.toString(), "YOUR_OPENWEATHERMAP_API_KEY", "14")
        val requestHourly = service.getWeatherHourly(location.latitude.toString(), location.longitude.toString(), "YOUR_OPENWEATHERMAP_API_KEY")

        // Call request API
        baseCall(requestDaily, false)
        baseCall(requestHourly, true)
    }



    /**
     * enqueue runs the call asynchronously; Retrofit on Android delivers the callbacks on the main
     * thread, which lets the handlers update views.
     */
    private fun baseCall(call: Call<WeatherResponse>, hourly: Boolean) {
        call.enqueue(object : Callback<WeatherResponse> {
            override fun onResponse(call: Call<WeatherResponse>?, response: Response<WeatherResponse>?) {
                // A missing response, or a null body (which Retrofit returns for non-2xx replies),
                // shows not_possible_to_connect; failures at the network level go to onFailure
                // instead.
                val weather = response?.body()

                if (weather == null) {
                    Toast.makeText(this@MainActivity, getString(R.string.not_possible_to_connect), Toast.LENGTH_LONG).show()

                } else {

                    if (hourly) {
                        updateHourly(weather)
                    } else {
                        updateUI(weather)
                    }
                }
            }

            override fun onFailure(call: Call<WeatherResponse>?, t: Throwable?) {
                Toast.makeText(this@MainActivity, getString(R.string.failed_to_connect), Toast.LENGTH_LONG).show()
            }
        })

    }
}
