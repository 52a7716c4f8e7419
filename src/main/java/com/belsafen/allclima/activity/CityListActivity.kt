/*
 * Shows the stored cities' current weather in a swipeable list and lets the user pick a city or
 * switch the temperature unit. Each refresh reads every CityRealm id, joins them into one
 * comma-separated string for a single group request, and rebuilds the adapter from the response.
 * Realm is opened in onCreate and closed in onDestroy, and fetchData and the callbacks use it in
 * between. The unit choice is kept both in the "degree" preferences under "f" and in
 * Constants.selected, and a picked city's id goes to Constants.selectedId before the activity
 * finishes.
 */
package com.belsafen.allclima.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.helper.ItemTouchHelper
import android.view.View
import android.widget.RadioGroup
import android.widget.Toast
import com.belsafen.allclima.R
import com.belsafen.allclima.adapter.CityAdapter
import com.belsafen.allclima.model.CityRealm
import com.belsafen.allclima.model.WeatherResponse
import com.belsafen.allclima.utils.Constants
import com.belsafen.allclima.utils.SwipeToDeleteCallback
import com.belsafen.allclima.viewModel.WeatherService
import com.google.android.gms.ads.AdRequest
import io.realm.Realm
import kotlinx.android.synthetic.main.activity_city_list.*
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class CityListActivity: AppCompatActivity(), CityAdapter.ClickListener {

    private lateinit var service: WeatherService
    lateinit var realm: Realm

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_city_list)

        val adRequest = AdRequest.Builder().build()
        adView.loadAd(adRequest)

        // configRecycler runs before realm is assigned; it only reads realm inside the swipe
        // callback, which fires after onCreate has finished.
        configRecycler()
        Realm.init(this)
        realm = Realm.getDefaultInstance()

        service = WeatherService()

        floatingActionButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                this@CityListActivity.startActivity(Intent(this@CityListActivity, SettingsActivity::class.java))
            }
        });

        // With no stored value, "f" defaults to true, so Fahrenheit is checked on first launch and
        // Celsius is not.
        val sharedPreferences = this@CityListActivity.getSharedPreferences("degree", Context.MODE_PRIVATE)
        val value = sharedPreferences.getBoolean("f", true)
        idFahrenheit.isChecked = value
        idCelsius.isChecked = !value

        val editor = sharedPreferences.edit()
        // The editor is created once and reused. Each change writes the new flag, mirrors it in
        // Constants.selected and refetches the list.
        rgWeather.setOnCheckedChangeListener(object : RadioGroup.OnCheckedChangeListener {
            override fun onCheckedChanged(group: RadioGroup?, checkedId: Int) {
                if (idFahrenheit.isChecked) {
                    editor.putBoolean("f", true)
                }else {
                    editor.putBoolean("f", false)
                }

                Constants.selected = idFahrenheit.isChecked
                editor.apply()
                fetchData()
            }
        })
    }

    override fun onDestroy() {
        super.onDestroy()
        realm.close()
    }

    /**
     * Refetching here reloads the list each time the activity comes back to the foreground,
     * including right after onCreate.
     */
    override fun onResume() {
        super.onResume()
        fetchData()
    }

    fun fetchData(){
        var cities = realm.where(CityRealm::class.java).findAll()

        // Example: stored ids 5 and 9 build "5,9,", and the substring below drops the trailing
        // comma to send "5,9".
        var ids = ""
        for (c in cities) {
            ids += c.id.toString() + ","
        }

        // With no stored cities, no request is sent and the list is emptied.
        if (ids.isNotEmpty()) {
            val call = service.getGroup(ids.substring(0, (ids.length)-1), "YOUR_WEATHER_API_KEY")
            baseCall(call)
        } else {
            recyclerView.adapter = CityAdapter(listOf())
        }
    }

    private fun configRecycler() {
        recyclerView.layoutManager = LinearLayoutManager(this)

        val swipeHandler = object : SwipeToDeleteCallback(this) {
            override fun onSwiped(viewHolder: RecyclerView.ViewHolder?, direction: Int) {
                // The swiped row's adapter position indexes the CityRealm query result. That
                // record is deleted inside the transaction, and fetchData rebuilds the list from
                // the cities that remain.
                realm.executeTransaction {
                    var cities = realm.where(CityRealm::class.java).findAll()
                    var city = cities[viewHolder!!.adapterPosition]
                    city!!.deleteFromRealm()
                    fetchData()
                }
            }
        }

        val itemTouchHelper = ItemTouchHelper(swipeHandler)
        itemTouchHelper.attachToRecyclerView(recyclerView)
    }

    private fun updateUI(response: WeatherResponse) {

        val adapter = CityAdapter(response.list)
        adapter.listener = this;
        recyclerView.adapter = adapter;
    }

    /**
     * A failed connection and a response with no body show different toasts. Only a parsed body
     * replaces the adapter.
     */
    private fun baseCall(call: Call<WeatherResponse>) {
        call.enqueue(object : Callback<WeatherResponse> {
            override fun onFailure(call: Call<WeatherResponse>?, t: Throwable?) {
                Toast.makeText(this@CityListActivity, getString(R.string.failed_to_connect), Toast.LENGTH_LONG).show()
            }

            override fun onResponse(call: Call<WeatherResponse>?, response: Response<WeatherResponse>?) {

                val result = response?.body()

                if (result != null) {
                    updateUI(result)
                }else{
                    Toast.makeText(this@CityListActivity, getString(R.string.not_possible_to_connect), Toast.LENGTH_LONG).show()
                }
            }
        })
    }

    /**
     * The index is a position in the CityRealm query result. The chosen id is stored in
     * Constants.selectedId and the activity closes, leaving whatever reads that field to act on
     * it.
     */
    override fun selected(index: Int) {
        val cities = realm.where(CityRealm::class.java).findAll()
        Constants.selectedId = cities[index]!!.id

        finish()
    }
}
