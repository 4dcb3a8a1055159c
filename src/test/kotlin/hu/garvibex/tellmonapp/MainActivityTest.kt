package hu.garvibex.tellmonapp

import android.view.View
import android.widget.TextView
import com.google.android.material.bottomnavigation.BottomNavigationView
import hu.garvibex.tellmonapp.activities.MainActivity
import hu.garvibex.tellmonapp.fragments.DeviceTestListFragment
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric

class MainActivityTest : AppTest() {

    @Test
    fun startsWithToolbarNavigationAndEmptyHistory() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val title = activity.supportActionBar!!.customView.findViewById<TextView>(R.id.toolbarTitle)
        assertEquals("Test device", title.text.toString())
        val navigation = activity.findViewById<BottomNavigationView>(R.id.navigation)
        assertEquals(4, navigation.menu.size())
        assertEquals(R.id.navigation_history, navigation.selectedItemId)
        waitFor("history tab") { activity.supportFragmentManager.findFragmentById(R.id.content) is DeviceTestListFragment }
        val empty = activity.findViewById<TextView>(R.id.emptyDevices)
        waitFor("empty text") { empty.visibility == View.VISIBLE }
        assertEquals("No device tested yet", empty.text.toString())
    }
}
