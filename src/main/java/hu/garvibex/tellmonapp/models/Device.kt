/*
 * Room entity for table deviceTest with JSON helpers; property deviceId is the primary key in
 * column id, while property id maps to column nr.
 */
package hu.garvibex.tellmonapp.models

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey
import com.google.gson.Gson
import org.json.JSONArray
import java.util.ArrayList

@Entity(tableName = "deviceTest")
data class Device(
    @PrimaryKey @ColumnInfo(name = "id")
    var deviceId: String,
    @ColumnInfo(name = "server_ip")
    var serverIp: String,
    @ColumnInfo(name = "server_Port")
    var serverPort: Int,
    var isSucces: Boolean,
    var date: String,
    @ColumnInfo(name = "nr")
    var id: Int = 0
) {

    companion object {

        /**
         * Serialises the list through a Gson JSON tree into compact array text.
         */
        fun listToJSONArrayStringFormat(list: ArrayList<Server>):String {
            val gson = Gson()
            return gson.toJsonTree(list).asJsonArray.toString()
        }

        fun stringToJSONArray(str: String?): JSONArray {
            return JSONArray(str)
        }

    }
}
