/*
 * Robolectric tests drive the city list and add-city screens as a user would, against the local
 * weather server that Device points the app at. Each test starts from Device.reset plus two saved
 * cities. It opens screens by clicking and following the intents they start, then waits for
 * replies on the main looper before checking rows, toasts, saved ids and Constants.
 */
package com.belsafen.allclima

import android.app.Activity
import android.content.Context
import android.graphics.drawable.ColorDrawable
import android.os.Looper
import android.os.SystemClock
import android.support.v7.widget.RecyclerView
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import com.belsafen.allclima.activity.CityListActivity
import com.belsafen.allclima.activity.MainActivity
import com.belsafen.allclima.activity.SettingsActivity
import com.belsafen.allclima.model.CityRealm
import com.belsafen.allclima.utils.Constants
import com.google.android.gms.ads.MobileAds
import io.realm.Realm
import kotlinx.android.synthetic.main.activity_city_list.*
import kotlinx.android.synthetic.main.activity_main.tvCity
import kotlinx.android.synthetic.main.activity_main.tvTemperature
import kotlinx.android.synthetic.main.activity_settings.txtCity
import kotlinx.android.synthetic.main.activity_settings.adView as banner
import kotlinx.android.synthetic.main.item_city.view.*
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

@RunWith(RobolectricTestRunner::class)
class CityListTest {
    private val london = 2643743
    private val moscow = 524901

    @Before
    fun setUp() {
        Device.reset()
        // Inserted in this order, which the rows must keep: London first, Moscow second.
        Realm.getDefaultInstance().executeTransaction { r -> listOf(london, moscow).forEach { r.insert(CityRealm().apply { id = it }) } }
    }

    private fun saved() = Realm.getDefaultInstance().where(CityRealm::class.java).findAll().map { it.id }

    /** Clicks the view of the screen that shows this text. */
    private fun View.click(text: String) {
        // Walks the whole view tree and clicks every TextView whose text matches, not just the
        // first one.
        if (this is TextView && this.text == text) performClick()
        else if (this is android.view.ViewGroup) (0 until childCount).forEach { getChildAt(it).click(text) }
    }

    /** The main screen's change-city control, and the list that it opens. */
    private fun openList(main: Activity = Device.launch().get()): ActivityController<CityListActivity> {
        // The list has to be opened by the main screen's click; nextStartedActivity then takes
        // that intent off Robolectric's queue, and the list is built from it.
        main.window.decorView.click(main.getString(R.string.change_city))
        return Robolectric.buildActivity(CityListActivity::class.java, shadowOf(main).nextStartedActivity).setup()
    }

    /**
     * Rows come from rebinding the adapter, so they reflect its data even if nothing has been laid
     * out.
     */
    private fun CityListActivity.shown() = Device.rows(recyclerView).map { Device.texts(it) }

    private fun CityListActivity.assertShows(vararg rows: String) {
        // Waiting first lets replies land; if they never match, the assert then reports the last
        // rows instead of hanging.
        Device.waitUntil { shown() == rows.toList() }
        assertEquals(rows.toList(), shown())
    }

    @Test
    fun savedCitiesAreListed() {
        val list = openList().get()
        list.assertShows("London 62 °", "Moscow 22 °")
        val colours = Device.rows(list.recyclerView).map { (it.cityView.background as ColorDrawable).color }
        assertEquals(listOf(list.getColor(R.color.bg_blue), list.getColor(R.color.bg_dark)), colours)
    }

    @Test
    fun chosenUnitIsSavedAndShown() {
        val degree = Device.app.getSharedPreferences("degree", Context.MODE_PRIVATE)
        degree.edit().putBoolean("f", false).commit()
        val list = openList().get()
        list.idFahrenheit.performClick()
        // The default false makes a key that was never written fail this check; the later check
        // uses true as its default for the same reason.
        assertTrue(degree.getBoolean("f", false))
        list.assertShows("London 62 °", "Moscow 22 °")
        list.idCelsius.performClick()
        assertFalse(degree.getBoolean("f", true))
        // The same cities now show other numbers, so the unit changes the values and not just the
        // label.
        list.assertShows("London 16 °", "Moscow -5 °")

        // A chosen city makes the main screen fetch by id, so its header must show London in the
        // unit just saved.
        Constants.selectedId = london
        val main = Device.launch().get() as MainActivity
        Device.waitUntil { main.tvTemperature.text.isNotEmpty() }
        assertEquals("16 °", main.tvTemperature.text)
    }

    @Test
    fun addedCityIsListed() {
        val controller = openList()
        val list = controller.get()
        list.floatingActionButton.performClick()
        val add = Robolectric.buildActivity(SettingsActivity::class.java, shadowOf(list).nextStartedActivity).setup().get()
        // Lower case still matches, because the server compares names ignoring case; the row then
        // shows the server's spelling.
        add.txtCity.setText("paris")
        add.window.decorView.click(add.getString(R.string.add))
        // The screen finishes once the reply is saved, so waiting for that keeps the next check
        // from racing it.
        Device.waitUntil { add.isFinishing }
        assertEquals(listOf(london, moscow, 2988507), saved())
        // Pausing and resuming makes the list reload from the store.
        controller.pause().resume()
        list.assertShows("London 62 °", "Moscow 22 °", "Paris 71 °")
    }

    @Test
    fun addScreenNeedsAKnownName() {
        val add = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        add.window.decorView.click(add.getString(R.string.add))
        assertEquals(add.getString(R.string.inform_city), Device.toast())
        add.txtCity.setText("Atlantis")
        add.window.decorView.click(add.getString(R.string.add))
        // toast() resets the toasts it has read, so this call waits for a new one.
        assertEquals(add.getString(R.string.city_not_found), Device.toast())
        assertEquals(listOf(london, moscow), saved())
        assertFalse(add.isFinishing)
        add.window.decorView.click(add.getString(R.string.back))
        assertTrue(add.isFinishing)
    }

    @Test
    fun swipedCityIsRemoved() {
        val list = openList().get()
        list.assertShows("London 62 °", "Moscow 22 °")
        fun swipeFirst() {
            val row = list.recyclerView.getChildAt(0)
            val start = SystemClock.uptimeMillis()
            // Every event shares the gesture's down time, and y stays 5 pixels inside the first
            // row.
            fun touch(action: Int, x: Float) = list.recyclerView.dispatchTouchEvent(MotionEvent.obtain(start, SystemClock.uptimeMillis(), action, x, row.top + 5f, 0))
            touch(MotionEvent.ACTION_DOWN, 10f)
            // Ten 30-pixel moves give a steady sideways drag from x 10 to 300 rather than a jump.
            for (x in 30..300 step 30) touch(MotionEvent.ACTION_MOVE, x.toFloat())
            touch(MotionEvent.ACTION_UP, 300f)
        }
        swipeFirst()
        // Waits on the store, then on the rows, since either may change later than the gesture.
        Device.waitUntil { saved().size == 1 }
        assertEquals(listOf(moscow), saved())
        list.assertShows("Moscow 22 °")
        // After the removal Moscow is the first row, so the same helper swipes it.
        swipeFirst()
        Device.waitUntil { saved().isEmpty() }
        assertEquals(listOf<Int>(), saved())
        list.assertShows()
    }

    @Test
    fun tappedCityIsChosen() {
        val main = Device.launch()
        val list = openList(main.get()).get()
        list.assertShows("London 62 °", "Moscow 22 °")
        list.recyclerView.getChildAt(1).performClick()
        assertEquals(moscow, Constants.selectedId)
        assertTrue(list.isFinishing)
        // Resuming the main screen must refetch for the chosen id rather than for the located
        // city.
        val shown = main.pause().resume().get() as MainActivity
        Device.waitUntil { shown.tvCity.text.isNotEmpty() }
        assertEquals("Moscow", shown.tvCity.text)
    }

    @Test
    fun unreachableServerShowsFailedToConnect() {
        // Points the service at localhost port 1, where nothing in these tests listens, so calls
        // fail; Device.reset restores the URL for the next test.
        Constants.baseUrl = "http://localhost:1/"
        val list = Robolectric.buildActivity(CityListActivity::class.java).setup().get()
        // The list fetches as it is created, so the toast comes without any click.
        assertEquals(list.getString(R.string.failed_to_connect), Device.toast())
        val add = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        add.txtCity.setText("Paris")
        add.window.decorView.click(add.getString(R.string.add))
        assertEquals(list.getString(R.string.failed_to_connect), Device.toast())
    }

    @Test
    fun adsAreInitialisedAndBannersLoaded() {
        // In these tests request is set only by loadAd and appId only by initialize, which reset
        // cleared, so the checks show that both calls ran.
        assertNotNull(openList().get().adView.request)
        assertNotNull(MobileAds.appId)
        assertNotNull(Robolectric.buildActivity(SettingsActivity::class.java).setup().get().banner.request)
    }
}
