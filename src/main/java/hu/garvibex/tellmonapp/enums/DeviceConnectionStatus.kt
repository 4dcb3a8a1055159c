/*
 * Two-valued connection result: connected, or cannot connect.
 */
package hu.garvibex.tellmonapp.enums

enum class DeviceConnectionStatus {
    CONNECTED,
    CANNOT_CONNECT
}
