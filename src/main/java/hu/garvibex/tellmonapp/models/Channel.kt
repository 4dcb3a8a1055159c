/*
 * Builds a channel record from a server JSON object and orders channels by numeric id.
 * getChannelFromResponse starts from a default Channel and copies each recognised key only when it
 * is present, so any absent field keeps its empty or zero default.
 */
package hu.garvibex.tellmonapp.models

import org.json.JSONObject

data class Channel(
    var id: String = "",
    var type: String = "",
    var userId: String = "",
    var deviceStatus: String = "",
    var deviceLFQ: Int = 0,
    var deviceDailyReconnects: Int = 0,
    var deviceLastMessage: String = "",
    var deviceLastIp: String = "",
    var deviceSimId: String = "",
    var deviceGSMSignalStrength: Int = 0,
    var devicePower: Int = 0,
    var deviceWifiStrength: Int = 0
): Comparable<Channel> {


    /**
     * Compares ids as integers, so "9" sorts before "10" where string order would put it after; an
     * empty or non-numeric id, including the default left when channelID was absent, throws
     * NumberFormatException.
     */
    override fun compareTo(other: Channel): Int {
        return id.toInt().compareTo(other.id.toInt())
    }


    companion object {
        fun getChannelFromResponse(jsonObj: JSONObject):Channel {
            val channel = Channel()
            // Each key is tested with has first, because getString and getInt throw JSONException
            // on a missing key.
            if (jsonObj.has("channelType")) {
                channel.type = jsonObj.getString("channelType")
            }
            if (jsonObj.has("channelID")) {
                channel.id = jsonObj.getString("channelID")
            }
            if (jsonObj.has("userID")) {
                channel.userId = jsonObj.getString("userID")
            }
            if (jsonObj.has("deviceStatus")) {
                channel.deviceStatus = jsonObj.getString("deviceStatus")
            }
            if (jsonObj.has("deviceLFQ")) {
                channel.deviceLFQ = jsonObj.getInt("deviceLFQ")
            }
            // JSON keys are capitalised differently from the properties, for example deviceLastIP
            // fills deviceLastIp, so a key spelled any other way silently leaves the default.
            if (jsonObj.has("deviceLastIP")) {
                channel.deviceLastIp = jsonObj.getString("deviceLastIP")
            }
            if (jsonObj.has("deviceDailyReconnects")) {
                channel.deviceDailyReconnects = jsonObj.getInt("deviceDailyReconnects")
            }
            if (jsonObj.has("deviceLastMessage")) {
                channel.deviceLastMessage = jsonObj.getString("deviceLastMessage")
            }
            if (jsonObj.has("deviceSIMID")) {
                channel.deviceSimId = jsonObj.getString("deviceSIMID")
            }
            if (jsonObj.has("deviceGSMSignalStrength")) {
                channel.deviceGSMSignalStrength = jsonObj.getInt("deviceGSMSignalStrength")
            }
            if (jsonObj.has("devicePower")) {
                channel.devicePower = jsonObj.getInt("devicePower")
            }
            if (jsonObj.has("deviceWiFiStrength")) {
                channel.deviceWifiStrength = jsonObj.getInt("deviceWiFiStrength")
            }
            return channel
        }
    }
}
