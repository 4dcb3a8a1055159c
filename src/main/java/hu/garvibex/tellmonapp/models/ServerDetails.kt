/*
 * Turns a parsed JSON response into a ServerDetails by copying each expected key into its matching
 * string field. Absent keys leave that field at its empty-string default, so callers get a partly
 * filled object. Only a null JSON object yields null.
 */
package hu.garvibex.tellmonapp.models

import org.json.JSONObject

data class ServerDetails(var signalStrength:String="", var lanIp:String="", var deviceNr:String="", var outerIp:String="", var gsmIp:String="", var registeredNr:String="", var version:String=""){
    companion object{

        fun createServerFromResponse( jsonObj:JSONObject?): ServerDetails? {
            if(jsonObj == null){
                return null
            }
            val sd = ServerDetails()
            // Each has() check guards getString, which throws JSONException for a missing key;
            // getString also turns non-string values into text, so a number 42 becomes "42".
            if (jsonObj.has("tellmonGSMSignalStrength"))
            {
                sd.signalStrength = jsonObj.getString("tellmonGSMSignalStrength");
            }
            if (jsonObj.has("tellmonLANIP"))
            {
                sd.lanIp = jsonObj.getString("tellmonLANIP")
            }
            if (jsonObj.has("devicesNr"))
            {
                sd.deviceNr = jsonObj.getString("devicesNr")
            }
            if (jsonObj.has("tellmonOuterIP"))
            {
                sd.outerIp = jsonObj.getString("tellmonOuterIP")
            }

            if (jsonObj.has("tellmonGSMIP"))
            {
                sd.gsmIp = jsonObj.getString("tellmonGSMIP")
            }

            if (jsonObj.has("registeredNr"))
            {
                sd.registeredNr = jsonObj.getString("registeredNr")
            }

            if (jsonObj.has("version"))
            {
                sd.version = jsonObj.getString("version")
            }


            return sd
        }
    }
}
