/*
 * Robolectric tests of the main screen. Each test launches the manifest's launcher and drives
 * location permissions, provider state and simulated locations through Robolectric shadows. It
 * then waits for the local server's replies before checking the header, the daily and 3-hour
 * lists, the background colour, the saved city and toasts. What mainly varies is whether the
 * location or Constants.selectedId picks the city.
 */
package com.belsafen.allclima

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.content.DialogInterface
import android.content.pm.PackageManager
import android.graphics.drawable.ColorDrawable
import android.location.LocationManager
import android.provider.Settings
import android.support.v7.app.AlertDialog
import android.widget.TextView
import com.belsafen.allclima.activity.MainActivity
import com.belsafen.allclima.model.CityRealm
import com.belsafen.allclima.utils.Constants
import com.belsafen.allclima.utils.getDirection
import io.realm.Realm
import kotlinx.android.synthetic.main.activity_main.*
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.text.SimpleDateFormat
import java.util.Date

@RunWith(RobolectricTestRunner::class)
class MainScreenTest {
    @Before
    fun setUp() = Device.reset()

    private fun launch() = Device.launch().get() as MainActivity

    private fun MainActivity.colour() = (bgView.background as ColorDrawable).color


    @Test
    fun weatherWhereYouAre() {
        // Granted before launch so no permission answer is needed; the location is simulated only
        // after launch, so that a listener exists to receive it.
        Device.grantLocation()
        val main = launch()
        Device.fix(51.4, -0.2)
        // Both lists having adapters is taken to mean that both replies have arrived.
        Device.waitUntil { main.recyclerView.adapter != null && main.rvHourly.adapter != null }

        // The server's first day is today at noon UTC, and the day name is formatted in the
        // default locale.
        assertEquals(SimpleDateFormat("EEEE").format(Date()), main.tvDay.text)
        assertEquals("London", main.tvCity.text)
        assertEquals(listOf("62 °", "67 °", "53 °"), listOf(main.tvTemperature, main.tvMax, main.tvMin).map { it.text })
        assertEquals("72 % | 4.1 m/s | SW | 1012.0 hPA | 75 % | 1.2 m | 0.0 m | Rain",
            listOf(main.tvHumidity, main.tvWind, main.tvDirection, main.tvPressure, main.tvClouds, main.tvRain, main.tvSnow, main.tvDescription)
                .joinToString(" | ") { it.text })
        assertEquals(R.drawable.a10d, shadowOf(main.imageView.drawable).createdFromResId)
        assertEquals(main.getColor(R.color.bg_blue), main.colour())
        val days = Device.rows(main.recyclerView).map { Device.texts(it) }
        assertEquals(13, days.size)
        // The server adds one to min and max for each day, so these end figures also pin down
        // which day the first row shows.
        assertTrue(days[0], days[0].endsWith(" 69 ° 55 °"))
        // The server always sends eight 3-hour steps.
        assertEquals(8, Device.rows(main.rvHourly).size)
        // A city found by location is saved; compare chosenCityIsFetchedById, where nothing is
        // saved.
        assertEquals(2643743, Realm.getDefaultInstance().where(CityRealm::class.java).findFirst()!!.id)
    }

    @Test
    fun locationOffShowsDialog() {
        shadowOf(Device.locationManager).setLocationEnabled(false)
        Device.grantLocation()
        val main = launch()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals(main.getString(R.string.turn_location_on), dialog.findViewById<TextView>(android.R.id.message)!!.text)

        // AlertDialog buttons post their click to a handler, so the looper must idle before the
        // settings intent exists.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val settings = shadowOf(main).nextStartedActivityForResult.intent
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, settings.action)
        shadowOf(Device.locationManager).setLocationEnabled(true)
        // The settings screen gives RESULT_CANCELED, so the screen has to recheck the setting
        // itself rather than trust the result code.
        shadowOf(main).receiveResult(settings, Activity.RESULT_CANCELED, null)
        Device.fix(51.4, -0.2)
        Device.waitUntil { main.tvCity.text.isNotEmpty() }
        assertEquals("London", main.tvCity.text)
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(main.isFinishing)
    }

    /** Answers the last permission request as the system does; gives the request that follows, if any. */
    private fun MainActivity.answer(result: Int): Pair<String, Int>? {
        val request = shadowOf(this).lastRequestedPermission
        // Activity routes permission results through dispatchActivityResult under this who string,
        // which calls onRequestPermissionsResult; results hold one entry because the app asks for
        // one permission at a time.
        shadowOf(this).internalCallDispatchActivityResult("@android:requestPermissions:", request.requestCode, Activity.RESULT_OK,
            Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, request.requestedPermissions)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, intArrayOf(result)))
        val next = shadowOf(this).lastRequestedPermission
        // No new request object means the app has stopped asking.
        return if (next === request) null else next.requestedPermissions[0] to next.requestCode
    }

    @Test
    fun permissionsAreAskedInTurnAndAgainWhenRefused() {
        val main = launch()
        // With a rationale due, a refused fine permission is asked again with code 100.
        shadowOf(main.packageManager).setShouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION, true)
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION to 100, main.answer(PackageManager.PERMISSION_DENIED))
        assertEquals(Manifest.permission.ACCESS_COARSE_LOCATION to 101, main.answer(PackageManager.PERMISSION_GRANTED))
        assertEquals(null, main.answer(PackageManager.PERMISSION_GRANTED))
        // Both being granted leaves exactly one network-provider location request.
        assertEquals(1, shadowOf(Device.locationManager).getLocationRequests(LocationManager.NETWORK_PROVIDER).size)

        // Refused with "don't ask again": no more requests, and the app says there is no location.
        shadowOf(main.packageManager).setShouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION, false)
        // A fresh launch asks again, and refusing now ends the requests with a toast.
        val refused = launch()
        assertEquals(null, refused.answer(PackageManager.PERMISSION_DENIED))
        assertEquals(main.getString(R.string.no_location_available), Device.toast())
    }

    @Test
    fun disabledNetworkProviderAsksGps() {
        // With the network provider off, only a GPS location can reach the screen.
        shadowOf(Device.locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false)
        Device.grantLocation()
        val main = launch()
        Device.fix(48.8, 2.3, LocationManager.GPS_PROVIDER)
        // The server picks the city nearest to these coordinates.
        Device.waitUntil { main.tvCity.text == "Paris" }
        assertEquals("Paris", main.tvCity.text)
    }

    @Test
    fun chosenCityIsFetchedById() {
        // A chosen id needs no permission or location, since the screen fetches by id.
        Constants.selectedId = 524901
        val main = launch()
        Device.waitUntil { main.recyclerView.adapter != null && main.rvHourly.adapter != null }
        assertEquals("Moscow", main.tvCity.text)
        assertEquals(main.getColor(R.color.bg_dark), main.colour())
        assertEquals(null, Realm.getDefaultInstance().where(CityRealm::class.java).findFirst())
    }

    @Test
    fun failuresShowToasts() {
        // toast(2) waits until two toasts have shown and reads the later one.
        Constants.selectedId = 1
        val main = launch()
        assertEquals(main.getString(R.string.not_possible_to_connect), Device.toast(2))

        Constants.selectedId = 2643743
        // Only screens launched after this see the new URL.
        Constants.baseUrl = "http://localhost:1/"
        launch()
        assertEquals(main.getString(R.string.failed_to_connect), Device.toast(2))
    }

    @Test
    fun windBearingsWrapToNorth() {
        // 350 rounds 7.78 up to sector 8, which % 8 wraps to N.
        assertEquals(listOf("N", "E", "S", "W", "N"), listOf(0, 90, 180, 270, 350).map { getDirection(it) })
    }
}
