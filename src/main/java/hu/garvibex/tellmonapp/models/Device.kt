package hu.garvibex.tellmonapp.models

import com.google.gson.Gson
import org.json.JSONArray
import java.util.ArrayList

data class Device(
    var id: Int = 0,
    var deviceId: String,
    var serverIp: String,
    var serverPort: Int,
    var isSucces: Boolean,
    var date: String
) {

    companion object {

        /**
         * Serializes the list through Gson's tree model, so an empty list gives "[]".
         */
        fun listToJSONArrayStringFormat(list: ArrayList<Server>):String {
            val gson = Gson()
            val jsonArray = gson.toJsonTree(list).asJsonArray.toString()
            return jsonArray
        }

        /**
         * Text that is not a JSON array throws JSONException.
         */
        fun stringToJSONArray(str: String?): JSONArray {
            return JSONArray(str)
        }

    }
}
