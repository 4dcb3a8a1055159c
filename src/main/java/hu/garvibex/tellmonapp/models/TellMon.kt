/*
 * Immutable holder for a version, three IP strings, a GSM signal strength and two counts.
 */
package hu.garvibex.tellmonapp.models

data class TellMon(
    val version: String,
    val tellmonOuterIP: String,
    val tellmonGSMIP: String,
    val tellmonLANIP: String,
    val tellmonGSMSignalStrength: Int,
    val devicesNumber: Int,
    val registeredNumber: Int
)
