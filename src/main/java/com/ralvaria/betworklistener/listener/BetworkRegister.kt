package com.ralvaria.betworklistener.listener

import android.app.Activity
import android.app.Service
import android.content.IntentFilter
import android.net.ConnectivityManager
import androidx.fragment.app.Fragment
import com.ralvaria.betworklistener.exceptions.NotSupportedTypeException

object BetworkRegister {
    /**
     * Only Activity, Fragment or Service are accepted; anything else throws
     * NotSupportedTypeException. Each call registers a fresh BetworkChecker for
     * CONNECTIVITY_ACTION.
     */
    fun registerBetwork(type: Any) {
        // A Fragment must be attached, since requireContext throws otherwise.
        when (type) {
            is Activity -> (type as Activity).registerReceiver(BetworkChecker(), IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION))
            is Fragment -> type.requireContext().registerReceiver(BetworkChecker(), IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION))
            is Service -> (type as Service).registerReceiver(BetworkChecker(), IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION))
            else -> throw NotSupportedTypeException()
        }
    }
}
