/*
 * Lists five network kinds, keeping NO_NETWORK apart from NONE.
 */
package com.ralvaria.betworklistener.enums

enum class NetworkType {
    WIFI,
    INTERNET,
    BLUETOOTH,
    NO_NETWORK,
    NONE
}
