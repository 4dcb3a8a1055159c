package com.ralvaria.betworklistener.listener

import android.app.Activity
import android.app.Service
import android.content.Context
import android.content.IntentFilter
import android.net.ConnectivityManager
import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import com.ralvaria.betworklistener.exceptions.NotSupportedTypeException

object BetworkRegister {
    /**
     * Only Activity, Fragment or Service are accepted; anything else throws
     * NotSupportedTypeException. Each call registers a fresh BetworkChecker for
     * CONNECTIVITY_ACTION; a host with a lifecycle (an AppCompatActivity or a Fragment)
     * unregisters it when it is destroyed.
     */
    fun registerBetwork(type: Any) {
        val checker = BetworkChecker()
        // A Fragment must be attached, since requireContext throws otherwise.
        val context: Context = when (type) {
            is Activity -> type
            is Fragment -> type.requireContext()
            is Service -> type
            else -> throw NotSupportedTypeException()
        }
        context.registerReceiver(checker, IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION))
        (type as? LifecycleOwner)?.lifecycle?.addObserver(LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_DESTROY) context.unregisterReceiver(checker)
        })
    }
}
