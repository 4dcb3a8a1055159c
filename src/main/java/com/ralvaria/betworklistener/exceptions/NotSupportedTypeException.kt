/*
 * Exception with a fixed message, thrown by BetworkRegister for unsupported hosts.
 */
package com.ralvaria.betworklistener.exceptions

class NotSupportedTypeException : Exception() {
    override val message: String?
        get() = "This type is currently not supported"
}
