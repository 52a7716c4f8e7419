/*
 * A test harness shared by every test class. It owns one local weather server for the JVM and
 * resets the process-wide state (Constants, the Realm store, MobileAds.appId) between tests. It
 * also grants permissions, simulates locations and launches the real launcher activity. waitUntil
 * bridges HTTP replies arriving on other threads and checks made on the main looper, while rows
 * and texts read a list's content by rebinding its adapter.
 */
package com.belsafen.allclima

import android.Manifest
import android.app.Activity
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import java.time.Duration
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.belsafen.allclima.model.CityRealm
import com.belsafen.allclima.utils.Constants
import com.google.android.gms.ads.MobileAds
import io.realm.Realm
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast
import weatherstub.WeatherServer

/** The device's part, for the tests and the start: the weather stand-in, permissions, a location fix. */
object Device {
    /**
     * Started on first use and kept for the whole JVM, on a port the OS picks.
     */
    val server by lazy { WeatherServer() }

    /** A clean app pointed at the stand-in server. */
    fun reset() {
        Constants.baseUrl = server.url()
        Constants.selectedId = 0
        Constants.selected = true
        MobileAds.appId = null
        val realm = Realm.getDefaultInstance()
        // The store is one for the process, so without this the saved cities would carry into the
        // next test.
        realm.executeTransaction { r -> r.where(CityRealm::class.java).findAll().forEach { it.deleteFromRealm() } }
    }

    val app get() = RuntimeEnvironment.getApplication()

    val locationManager get() = app.getSystemService(LocationManager::class.java)

    fun grantLocation() = shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)

    /** Starts the manifest's launcher activity, as the launcher does. */
    @Suppress("UNCHECKED_CAST")
    fun launch(): ActivityController<Activity> {
        // Throws here if the manifest declares no launcher activity.
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        return Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<Activity>, intent).setup()
    }

    fun fix(lat: Double, lon: Double, provider: String = LocationManager.NETWORK_PROVIDER) =
        shadowOf(locationManager).simulateLocation(Location(provider).apply { latitude = lat; longitude = lon })

    /** Runs the main looper, while replies arrive on other threads, until the condition holds or ten seconds pass. */
    fun waitUntil(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        // On timeout it just returns, leaving the caller's assert to report the failure.
        while (!condition() && System.currentTimeMillis() < end) {
            // idleFor runs the main-looper tasks due in the next 20 ms, including replies Retrofit
            // posts there; the sleep gives the network threads time.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            Thread.sleep(10)
        }
    }

    /** The latest toast's text, once this many toasts have shown; they are then forgotten. */
    fun toast(count: Int = 1): String? {
        waitUntil { ShadowToast.shownToastCount() >= count }
        // Reset after reading, so the next call counts only new toasts.
        return ShadowToast.getTextOfLatestToast().also { ShadowToast.reset() }
    }

    /** Every row of a list, each bound anew. */
    fun rows(list: RecyclerView): List<View> {
        val adapter = list.adapter ?: return emptyList()
        return (0 until adapter.itemCount).map { position ->
            adapter.createViewHolder(list, adapter.getItemViewType(position)).also { adapter.bindViewHolder(it, position) }.itemView
        }
    }

    /** What a view shows: its text, or its children's. */
    fun texts(view: View): String = when (view) {
        is TextView -> view.text.toString()
        is ViewGroup -> (0 until view.childCount).map { texts(view.getChildAt(it)) }.filter { it.isNotEmpty() }.joinToString(" ")
        else -> ""
    }
}
