/*
 * Builds a TELLDevice from JSON: fromJSON copies each key that is present onto a default instance,
 * so absent keys keep the empty-string, zero, false or null defaults. A channelInfo array goes to
 * getChannels, which converts its elements in order through Channel.getChannelFromResponse.
 */
package hu.garvibex.tellmonapp.models

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

data class TELLDevice(
    var deviceId: String = "",
    var hardwareType: String = "",
    var deviceFirmware: String = "",
    var deviceChannelNum: Int = 0,
    var isOnline: Boolean = false,
    var channelInfo: ArrayList<Channel>? = null
) {
    companion object {
        @Throws(JSONException::class)
        fun fromJSON(jsonObject: JSONObject?): TELLDevice {
            val newDevice = TELLDevice()
            // A null jsonObject fails here with a NullPointerException from the !!, so callers
            // must pass a non-null object; the later unguarded has calls rely on that.
            if (jsonObject?.has("deviceID")!!) {
                newDevice.deviceId = jsonObject.getString("deviceID")
            }
            if (jsonObject?.has("hardwareType")!!) {
                newDevice.hardwareType = jsonObject.getString("hardwareType")
            }
            if (jsonObject.has("deviceFirmware")) {
                newDevice.deviceFirmware = jsonObject.getString("deviceFirmware")
            }
            // The count comes from the deviceChannels key and is not checked against the length of
            // channelInfo.
            if (jsonObject.has("deviceChannels")) {
                newDevice.deviceChannelNum = jsonObject.getInt("deviceChannels")
            }
            if (jsonObject.has("isOnline")) {
                newDevice.isOnline = jsonObject.getBoolean("isOnline")
            }
            // Without this key channelInfo stays null, while an empty array yields an empty list.
            if (jsonObject.has("channelInfo")) {
                val channelInfo = jsonObject.getJSONArray("channelInfo")
                newDevice.channelInfo = getChannels(channelInfo)
            }
            return newDevice
        }

        @Throws(JSONException::class)
        private fun getChannels(channelInfo: JSONArray): ArrayList<Channel> {
            val retVal: ArrayList<Channel> = ArrayList()
            val channelNum = channelInfo.length()
            for (i in 0 until channelNum) {
                val channelData = channelInfo.getJSONObject(i)
                val curChannel = Channel.getChannelFromResponse(channelData)
                retVal.add(curChannel)
            }
            return retVal
        }
    }
}
