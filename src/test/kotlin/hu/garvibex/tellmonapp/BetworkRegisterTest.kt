package hu.garvibex.tellmonapp

import android.app.Activity
import android.app.Service
import android.content.Intent
import android.net.ConnectivityManager
import android.os.IBinder
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.ralvaria.betworklistener.exceptions.NotSupportedTypeException
import com.ralvaria.betworklistener.listener.BetworkChecker
import com.ralvaria.betworklistener.listener.BetworkRegister
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class BetworkRegisterTest : AppTest() {

    class HostService : Service() {
        override fun onBind(intent: Intent?): IBinder? = null
    }

    private fun activityCheckers() = shadowOf(application()).registeredReceivers.count {
        it.broadcastReceiver is BetworkChecker && it.intentFilter.hasAction(ConnectivityManager.CONNECTIVITY_ACTION)
    }

    private fun localCheckers(): Int {
        val receivers = LocalBroadcastManager::class.java.getDeclaredField("mReceivers").apply { isAccessible = true }
        return (receivers.get(LocalBroadcastManager.getInstance(application())) as Map<*, *>).keys.count { it is BetworkChecker }
    }

    @Test
    fun registersActivitiesFragmentsAndServicesAndRefusesTheRest() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        BetworkRegister.registerBetwork(activity)
        assertEquals(1, activityCheckers())

        val local = localCheckers()
        val fragment = Fragment()
        Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
            .supportFragmentManager.beginTransaction().add(fragment, "host").commitNow()
        BetworkRegister.registerBetwork(fragment)
        BetworkRegister.registerBetwork(Robolectric.setupService(HostService::class.java))
        assertEquals(local + 2, localCheckers())

        assertThrows(NotSupportedTypeException::class.java) { BetworkRegister.registerBetwork("not a host") }
        assertThrows(IllegalStateException::class.java) { BetworkRegister.registerBetwork(Fragment()) }
    }
}
