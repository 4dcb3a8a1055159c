/*
 * Checks MainActivity's shell under Robolectric: the custom toolbar title, the four-item bottom
 * navigation and the fragment each tab places in the content container. It also checks the
 * floating button each tab changes or hides, the toast when the network is lost, the confirmation
 * on back, the About screen's web and mail intents and the tutorial's collapsible sections. The
 * title extension reads the action bar's custom view. The tab extension selects a menu item, then
 * waits until the content fragment has the expected class, because the switch does not happen at
 * once.
 */
package hu.garvibex.tellmonapp

import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.google.android.material.bottomnavigation.BottomNavigationView
import hu.garvibex.tellmonapp.activities.AppInfoDetailsActivity
import hu.garvibex.tellmonapp.activities.MainActivity
import hu.garvibex.tellmonapp.fragments.AppInfoFragment
import hu.garvibex.tellmonapp.fragments.DeviceTestListFragment
import hu.garvibex.tellmonapp.fragments.ServerListFragment
import hu.garvibex.tellmonapp.fragments.TutorialFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

class MainScreenTest : AppTest() {

    private fun MainActivity.title() =
        supportActionBar!!.customView.findViewById<TextView>(R.id.toolbarTitle).text.toString()

    private fun MainActivity.tab(item: Int, screen: Class<*>) {
        findViewById<BottomNavigationView>(R.id.navigation).selectedItemId = item
        waitFor(screen.simpleName) { screen.isInstance(supportFragmentManager.findFragmentById(R.id.content)) }
    }

    @Test
    fun startsWithToolbarNavigationAndEmptyHistory() {
        val main = mainActivity()
        assertEquals("Test device", main.title())
        val navigation = main.findViewById<BottomNavigationView>(R.id.navigation)
        assertEquals(4, navigation.menu.size())
        // The app opens on the history tab with DeviceTestListFragment in place before any
        // selection is made.
        assertEquals(R.id.navigation_history, navigation.selectedItemId)
        assertTrue(main.supportFragmentManager.findFragmentById(R.id.content) is DeviceTestListFragment)
        val empty = main.findViewById<TextView>(R.id.emptyDevices)
        // The empty text becomes visible once the history has loaded, so the test waits before
        // reading it.
        waitFor("the empty text") { empty.visibility == View.VISIBLE }
        assertEquals("No device tested yet", empty.text.toString())
    }

    @Test
    fun showsAToastWhenTheNetworkIsLost() {
        mainActivity()
        // Losing the network while the main screen is up shows this toast.
        networkBroadcast(connected = false)
        waitFor("the toast") { ShadowToast.getTextOfLatestToast() == "No network available" }

        // Resetting first means any toast after the network returns would be counted. Waiting on
        // the LiveData confirms the broadcast arrived before zero is asserted.
        ShadowToast.reset()
        networkBroadcast(connected = true)
        waitFor("the network state") { com.ralvaria.betworklistener.listener.BetworkChecker.networkStateAsLiveData.value == true }
        assertEquals(0, ShadowToast.shownToastCount())
    }

    @Test
    fun tabsSetTheirTitleAndTheSharedButton() {
        val main = mainActivity()
        val fab = main.floatingButton!!
        // Each tab sets its own icon on the one floating button, checked through the resource the
        // drawable came from.
        assertEquals(R.drawable.plus, shadowOf(fab.drawable).createdFromResId)
        main.tab(R.id.navigation_servers, ServerListFragment::class.java)
        assertEquals("Servers", main.title())
        assertEquals(R.drawable.add_server, shadowOf(fab.drawable).createdFromResId)
        assertFalse(fab.isOrWillBeHidden)
        main.tab(R.id.navigation_app_info, AppInfoFragment::class.java)
        assertEquals("About", main.title())
        // About and How to use hide the button, and returning to history shows it again.
        assertTrue(fab.isOrWillBeHidden)
        main.tab(R.id.navigation_history, DeviceTestListFragment::class.java)
        assertFalse(fab.isOrWillBeHidden)
        main.tab(R.id.navigation_tutorial, TutorialFragment::class.java)
        assertEquals("How to use", main.title())
        assertTrue(fab.isOrWillBeHidden)
    }

    @Test
    fun backAsksBeforeClosing() {
        val main = mainActivity()
        // Back opens a confirmation dialog. A button click reaches its listener through the main
        // looper, so the looper is idled before isFinishing is read, and Cancel must leave the
        // activity running.
        main.onBackPressed()
        (latestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(main.isFinishing)
        // This time OK is pressed, which must finish the activity.
        main.onBackPressed()
        (latestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(main.isFinishing)
    }

    @Test
    fun aboutShowsTheVersionAndOpensWebAndMail() {
        val main = mainActivity()
        main.tab(R.id.navigation_app_info, AppInfoFragment::class.java)
        assertEquals("1.0", main.findViewById<TextView>(R.id.appVersionText).text.toString())
        main.findViewById<View>(R.id.appInfoContainer).performClick()
        val about = next<AppInfoDetailsActivity>(main)
        about.findViewById<View>(R.id.appInfoWebText).performClick()
        // The web link starts a VIEW intent with the site as its data.
        val web = shadowOf(about).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, web.action)
        assertEquals("https://www.example.com", web.dataString)
        about.findViewById<View>(R.id.appInfoEmailText).performClick()
        // Mail goes through a chooser wrapping a SENDTO intent, and the scheme-specific part of
        // its data is the mail address.
        val chooser = shadowOf(about).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val mail = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SENDTO, mail.action)
        assertEquals("info@example.com", mail.data!!.schemeSpecificPart)
    }

    @Test
    fun howToUseTitlesShowAndHideTheirSections() {
        val main = mainActivity()
        main.tab(R.id.navigation_tutorial, TutorialFragment::class.java)
        // Each title opens its own section, and opening one leaves the others open.
        for ((title, section) in listOf(
            R.id.tutorialUsageTitle to R.id.tutorialUsageContent,
            R.id.tutorialAddDeviceTitle to R.id.addDeviceGroup,
            R.id.tutorialCheckDeviceTitle to R.id.checkDeviceGroup
        )) {
            main.findViewById<View>(title).performClick()
            assertEquals(View.VISIBLE, main.findViewById<View>(section).visibility)
        }
        // A second tap on a title closes only its own section.
        main.findViewById<View>(R.id.tutorialAddDeviceTitle).performClick()
        assertEquals(View.GONE, main.findViewById<View>(R.id.addDeviceGroup).visibility)
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.checkDeviceGroup).visibility)
    }
}
