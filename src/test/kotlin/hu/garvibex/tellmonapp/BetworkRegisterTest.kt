/*
 * Checks with Robolectric that BetworkRegister.registerBetwork hooks a BetworkChecker to fragment,
 * service and activity hosts, so connectivity broadcasts reach
 * BetworkChecker.networkStateAsLiveData. It also checks that a lifecycle host's receiver goes away
 * when the host is destroyed, and that other objects are refused. The checkers helper finds the
 * BetworkChecker receivers registered on the application's shadow. The loop unregisters them
 * before each host, so each pass proves that host's own registration.
 */
package hu.garvibex.tellmonapp

import android.app.Activity
import android.app.Service
import android.content.Intent
import android.os.IBinder
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import com.ralvaria.betworklistener.exceptions.NotSupportedTypeException
import com.ralvaria.betworklistener.listener.BetworkChecker
import com.ralvaria.betworklistener.listener.BetworkRegister
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class BetworkRegisterTest : AppTest() {

    /**
     * A bare service so Robolectric can build a Service host; binding is not used.
     */
    class HostService : Service() {
        override fun onBind(intent: Intent?): IBinder? = null
    }

    private fun checkers() = shadowOf(application()).registeredReceivers.map { it.broadcastReceiver }.filter { it is BetworkChecker }

    @Test
    fun activitiesFragmentsAndServicesHearTheNetworkAndTheRestIsRefused() {
        val fragment = Fragment()
        Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
            .supportFragmentManager.beginTransaction().add(fragment, "host").commitNow()
        val hosts = listOf(fragment, Robolectric.setupService(HostService::class.java), Robolectric.buildActivity(Activity::class.java).setup().get())
        for (host in hosts) {
            // Without this clearing, a receiver left by an earlier host would still publish, and
            // the host under test would pass without having registered anything.
            checkers().forEach { application().unregisterReceiver(it) }
            BetworkRegister.registerBetwork(host)
            networkBroadcast(connected = true)
            waitFor("connected through ${host.javaClass.simpleName}") { BetworkChecker.networkStateAsLiveData.value == true }
            networkBroadcast(connected = false)
            waitFor("lost through ${host.javaClass.simpleName}") { BetworkChecker.networkStateAsLiveData.value == false }
        }

        checkers().forEach { application().unregisterReceiver(it) }
        val host = Robolectric.buildActivity(FragmentActivity::class.java).setup()
        BetworkRegister.registerBetwork(host.get())
        assertEquals(1, checkers().size)
        host.destroy()
        assertEquals(0, checkers().size)

        assertThrows(NotSupportedTypeException::class.java) { BetworkRegister.registerBetwork("not a host") }
        // A fragment attached to no activity is refused with IllegalStateException rather than
        // NotSupportedTypeException.
        assertThrows(IllegalStateException::class.java) { BetworkRegister.registerBetwork(Fragment()) }
    }
}
