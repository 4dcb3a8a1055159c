package com.ralvaria.betworklistener.listener

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

/**
 * Registered by BetworkRegister for CONNECTIVITY_ACTION; each broadcast publishes whether a
 * network is connected now.
 */
class BetworkChecker : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val connected = !intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false) &&
                manager.activeNetworkInfo?.isConnected == true
        networkState.postValue(connected)
    }

    companion object {
        private val networkState = MutableLiveData<Boolean>()

        /**
         * True while a network is connected, false once it is lost.
         */
        val networkStateAsLiveData: LiveData<Boolean>
            get() = networkState
    }
}
