/*
 * Follows the same steps as MainScreenTest.weatherWhereYouAre, but prints the header fields and
 * each row instead of asserting them.
 */
package com.belsafen.allclima

import com.belsafen.allclima.activity.MainActivity
import kotlinx.android.synthetic.main.activity_main.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The start (README): the app on the weather stand-in, with a location fix near London; prints the main screen. */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        // There is no @Before here, so reset is called directly to point the app at the local
        // server.
        Device.reset()
        Device.grantLocation()
        val main = Device.launch().get() as MainActivity
        // The location is simulated after launch so the screen's listener receives it.
        Device.fix(51.5, -0.1)
        Device.waitUntil { main.recyclerView.adapter != null && main.rvHourly.adapter != null }
        with(main) {
            println("${tvCity.text}, ${tvDay.text}: ${tvTemperature.text} (max ${tvMax.text}, min ${tvMin.text}), ${tvDescription.text}")
            println("humidity ${tvHumidity.text}, wind ${tvWind.text} ${tvDirection.text}, pressure ${tvPressure.text}, " +
                "clouds ${tvClouds.text}, rain ${tvRain.text}, snow ${tvSnow.text}")
            // Rows are rebound through the adapter and joined with |.
            println("Days:  " + Device.rows(recyclerView).joinToString(" | ") { Device.texts(it) })
            println("Hours: " + Device.rows(rvHourly).joinToString(" | ") { Device.texts(it) })
        }
    }
}
